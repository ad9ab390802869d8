/*
 * Reads and writes a point's connection path under the path key. A missing key becomes an empty
 * list, so path is never null.
 */
package com.selvivan.tour

import com.selvivan.geodata.GeoPoint
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable

/** The path from a point to the next one in its tour; empty when the points are not connected. */
data class TourPointConnection(val path: List<GeoPoint> = emptyList()) : JsonSerializable {

    constructor(json: JsonField) : this(
        json.optField(PATH)?.toList()?.map { GeoPoint(it) } ?: emptyList()
    )

    override fun toJson() = JsonBuilder()
        .f(PATH, path)

    companion object {
        private const val PATH = "path"
    }
}
