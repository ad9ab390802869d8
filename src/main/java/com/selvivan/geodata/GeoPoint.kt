/*
 * Latitude and longitude in degrees. It can be built from an Android Location, JSON or a Bundle,
 * and converts to a Mapbox Point and to JSON.
 */
package com.selvivan.geodata

import android.location.Location
import android.os.Bundle
import com.mapbox.geojson.Point
import com.selvivan.json.JsonBuilder
import com.selvivan.json.JsonField
import com.selvivan.json.JsonSerializable
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt

data class GeoPoint(val lat: Double, val lng: Double) : JsonSerializable {

    constructor(location: Location) : this(location.latitude, location.longitude)

    /**
     * Reads the "lat" and "lng" keys that toJson writes; a missing or non-numeric value throws a
     * JSONException.
     */
    constructor(json: JsonField) : this(json.field(LAT).asDouble(), json.field(LNG).asDouble())

    /**
     * Haversine great-circle distance on a sphere of radius 6371 km, rounded to whole meters; e.g.
     * points one degree of latitude apart give about 111195 m.
     */
    fun distanceInMetersTo(other: GeoPoint): Long {
        val dLat = Math.toRadians(other.lat - lat)
        val dLng = Math.toRadians(other.lng - lng)
        val a = sin(dLat / 2).pow(2) +
                cos(Math.toRadians(lat)) * cos(Math.toRadians(other.lat)) * sin(dLng / 2).pow(2)
        return (2 * EARTH_RADIUS_IN_METERS * asin(sqrt(a))).roundToLong()
    }

    /**
     * Mapbox points take longitude first, so the order is swapped here.
     */
    fun toLatLng(): Point = Point.fromLngLat(lng, lat)

    override fun toJson() = JsonBuilder()
        .f(LAT, lat)
        .f(LNG, lng)

    companion object {
        private const val LAT = "lat"
        private const val LNG = "lng"
        private const val EARTH_RADIUS_IN_METERS = 6371000.0

        // Null unless both keys are present, so a missing value is never read as a zero
        // coordinate.
        fun fromBundle(bundle: Bundle): GeoPoint? =
            if (bundle.containsKey("latitude") && bundle.containsKey("longitude"))
                GeoPoint(bundle.getDouble("latitude"), bundle.getDouble("longitude"))
            else null
    }
}
