/*
 * Persists the last map camera position in private shared preferences. Fixed default coordinates
 * and zoom 12 are returned for any value that was never saved.
 */
package com.selvivan.map

import android.content.Context
import com.selvivan.geodata.GeoPoint

class MapSettingsStore(context: Context) {

    private val preferences = context.getSharedPreferences("map_settings", Context.MODE_PRIVATE)

    var lastLocationAndZoom: MapCenterAndZoom
        get() = MapCenterAndZoom(
            GeoPoint(read(LAT, DEFAULT_LAT), read(LNG, DEFAULT_LNG)),
            read(ZOOM, DEFAULT_ZOOM)
        )
        set(value) {
            // Doubles are stored as their raw bits in longs, which keeps them exact since
            // SharedPreferences has no double type; apply writes in the background.
            preferences.edit()
                .putLong(LAT, value.center.lat.toRawBits())
                .putLong(LNG, value.center.lng.toRawBits())
                .putLong(ZOOM, value.zoom.toRawBits())
                .apply()
        }

    /**
     * The default goes through the same bit conversion, so a missing key reads back as exactly the
     * default.
     */
    private fun read(key: String, default: Double) =
        Double.fromBits(preferences.getLong(key, default.toRawBits()))

    private companion object {
        const val LAT = "lat"
        const val LNG = "lng"
        const val ZOOM = "zoom"
        const val DEFAULT_LAT = 48.2085
        const val DEFAULT_LNG = 16.3731
        const val DEFAULT_ZOOM = 12.0
    }
}
