/*
 * Holds a tour's extras, as an empty list when the JSON has none. It exposes the extras with at
 * least one image, and all their image resources flattened in extra order.
 */
package com.selvivan.tour

import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import com.selvivan.resource.Resource

data class ExtraBundle(val extras: List<Extra> = emptyList()) : JsonSerializable {

    constructor(json: JsonField) : this(
        json.optField(EXTRAS)?.toList()?.map { Extra(it) } ?: emptyList()
    )

    val withImages: List<Extra>
        get() = extras.filter { it.images.allResources.isNotEmpty() }

    fun allResources(): List<Resource> = extras.flatMap { it.images.allResources }

    override fun toJson() = JsonBuilder()
        .f(EXTRAS, extras)

    companion object {
        private const val EXTRAS = "extras"
    }
}
