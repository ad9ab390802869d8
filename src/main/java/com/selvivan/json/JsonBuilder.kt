/*
 * A fluent builder for a JSONObject. Each f overload converts its value and writes it under the
 * key, and null is stored as JSON null, so the key is always present.
 */
package com.selvivan.json

import com.selvivan.common.Id
import hirondelle.date4j.DateTime
import org.json.JSONArray
import org.json.JSONObject

class JsonBuilder {
    private val json = JSONObject()

    /**
     * Null becomes JSONObject.NULL because JSONObject.put with a plain null would remove the key
     * instead.
     */
    private fun put(key: String, value: Any?) = apply { json.put(key, value ?: JSONObject.NULL) }

    fun f(key: String, value: String?) = put(key, value)
    fun f(key: String, value: Int?) = put(key, value)
    fun f(key: String, value: Long?) = put(key, value)
    fun f(key: String, value: Double?) = put(key, value)
    fun f(key: String, value: Boolean?) = put(key, value)

    /**
     * Dates are written as their toString text.
     */
    fun f(key: String, value: DateTime?) = put(key, value?.toString())

    fun f(key: String, value: Id?) = put(key, value?.value)

    fun f(key: String, value: JsonSerializable?) = put(key, value?.toJson()?.build())

    /**
     * Each element becomes a nested object inside a JSONArray.
     */
    fun f(key: String, value: List<JsonSerializable>) = put(key, JSONArray(value.map { it.toJson().build() }))

    /**
     * Copies the other object's top-level keys into this one; on a clash the other object's value
     * wins.
     */
    fun addAll(value: JsonSerializable) = apply {
        val other = value.toJson().build()
        other.keys().forEach { json.put(it, other.get(it)) }
    }

    /**
     * Returns the live object rather than a copy, so later f calls still change it.
     */
    fun build(): JSONObject = json

    fun toCompactJsonString(): String = json.toString()
}
