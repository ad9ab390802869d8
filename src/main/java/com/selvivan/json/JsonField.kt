/*
 * Typed read access to parsed JSON values, used by the constructors that read server answers and
 * stored data. Each accessor checks the type and throws a JSONException on a mismatch rather than
 * converting.
 */
package com.selvivan.json

import hirondelle.date4j.DateTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A value read from JSON: an object, array, string, number, boolean or JSON null.
 * Reading a missing key or a value of the wrong type throws a JSONException.
 */
class JsonField(val value: Any) {

    /**
     * JSON null is the JSONObject.NULL sentinel, not a Kotlin null.
     */
    val isNull: Boolean get() = value == JSONObject.NULL

    /**
     * Every key lookup goes through this, so calling field or optField on an array or a primitive
     * throws.
     */
    private fun obj() = value as? JSONObject ?: throw JSONException("Not an object: $value")

    fun string(key: String): String = field(key).asString()

    /** The value under key, which may be JSON null; throws when the key is missing. */
    fun field(key: String) = JsonField(obj().get(key))

    /** Null when the key is missing or its value is JSON null. */
    fun optField(key: String): JsonField? = obj().opt(key)?.let { JsonField(it) }?.takeUnless { it.isNull }

    /**
     * Any non-null value is returned as text, so numbers and booleans read as strings as well,
     * e.g. 3 as "3".
     */
    fun asString(): String = if (isNull) throw JSONException("Value is null") else value.toString()

    fun optString(): String? = if (isNull) null else value.toString()

    private fun asNumber(): Number = value as? Number ?: throw JSONException("Not a number: $value")

    /**
     * toInt truncates fractions, e.g. 2.7 reads as 2; a string holding digits is not accepted as a
     * number.
     */
    fun asInt(): Int = asNumber().toInt()

    fun asLong(): Long = asNumber().toLong()

    fun asDouble(): Double = asNumber().toDouble()

    fun asBoolean(): Boolean = value as? Boolean ?: throw JSONException("Not a boolean: $value")

    /**
     * Throws for JSON null through asString; the text must be in a form that date4j's DateTime
     * accepts.
     */
    fun asDateTime(): DateTime = DateTime(asString())

    /**
     * Wraps each array element in its own field; elements may be JSON null.
     */
    fun toList(): List<JsonField> {
        val array = value as? JSONArray ?: throw JSONException("Not an array: $value")
        return (0 until array.length()).map { JsonField(array.get(it)) }
    }

    override fun toString() = value.toString()

    companion object {
        // nextValue reads one value, which may be an object, an array or a primitive.
        fun parse(text: String) = JsonField(JSONTokener(text).nextValue())
    }
}
