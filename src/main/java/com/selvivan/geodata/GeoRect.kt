/*
 * A lat/lng rectangle given by its south-west and north-east corners, used for viewports and area
 * queries. It converts to JSON and to Mapbox CoordinateBounds.
 */
package com.selvivan.geodata

import android.os.Bundle
import com.mapbox.maps.CoordinateBounds
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable

data class GeoRect(val southWest: GeoPoint, val northEast: GeoPoint) : JsonSerializable {

    constructor(json: JsonField) : this(GeoPoint(json.field(SOUTH_WEST)), GeoPoint(json.field(NORTH_EAST)))

    /**
     * Arithmetic mean of the corners; e.g. latitudes 48 and 49 give 48.5.
     */
    fun center() = GeoPoint((southWest.lat + northEast.lat) / 2, (southWest.lng + northEast.lng) / 2)

    /**
     * Edges count as inside. Both ranges run from the southWest value to the northEast value, so
     * when southWest.lng is greater than northEast.lng no point is inside.
     */
    fun contains(point: GeoPoint) =
        point.lat in southWest.lat..northEast.lat && point.lng in southWest.lng..northEast.lng

    /**
     * Checking two opposite corners is enough, because a rectangle holds another exactly when it
     * holds both of those corners.
     */
    fun contains(rect: GeoRect) = contains(rect.southWest) && contains(rect.northEast)

    fun toLatLngBounds() = CoordinateBounds(southWest.toLatLng(), northEast.toLatLng())

    override fun toJson() = JsonBuilder()
        .f(SOUTH_WEST, southWest)
        .f(NORTH_EAST, northEast)

    companion object {
        private const val SOUTH_WEST = "southWest"
        private const val NORTH_EAST = "northEast"

        // Null when the key is absent; otherwise the string must be JSON with southWest and
        // northEast objects, or parsing throws.
        fun fromBundleAsJson(key: String, bundle: Bundle): GeoRect? =
            bundle.getString(key)?.let { GeoRect(JsonField.parse(it)) }

        /** The smallest rect holding all points; the list must not be empty. */
        fun fromPoints(points: List<GeoPoint>) = GeoRect(
            GeoPoint(points.minOf { it.lat }, points.minOf { it.lng }),
            GeoPoint(points.maxOf { it.lat }, points.maxOf { it.lng })
        )
    }
}
