// Stand-in for the Mapbox Maps SDK v10 location component (not on Maven Central). It draws no puck; while enabled
// it takes the device's fixes from Android's LocationManager and moves its indicator to them.
package com.mapbox.maps.plugin.locationcomponent

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}

class LocationComponentPlugin internal constructor(private val context: Context) {

    private val manager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    private val deviceListener = object : LocationListener {
        override fun onLocationChanged(location: Location) = moveIndicator(location)
        override fun onProviderEnabled(provider: String) = Unit
        override fun onProviderDisabled(provider: String) = Unit
        @Deprecated("Not called from API 29 on")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    /** The app enables it once it has the location permission. */
    @set:SuppressLint("MissingPermission")
    var enabled = false
        set(value) {
            if (value == field) return
            field = value
            if (value) manager.getProviders(true).forEach {
                manager.requestLocationUpdates(it, 1000L, 0f, deviceListener, Looper.getMainLooper())
            } else manager.removeUpdates(deviceListener)
        }

    private val positionListeners = mutableSetOf<OnIndicatorPositionChangedListener>()
    private val bearingListeners = mutableSetOf<OnIndicatorBearingChangedListener>()

    fun updateSettings(block: LocationComponentPlugin.() -> Unit) = block()

    fun addOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners += listener
    }

    fun removeOnIndicatorPositionChangedListener(listener: OnIndicatorPositionChangedListener) {
        positionListeners -= listener
    }

    fun addOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners += listener
    }

    fun removeOnIndicatorBearingChangedListener(listener: OnIndicatorBearingChangedListener) {
        bearingListeners -= listener
    }

    private fun moveIndicator(location: Location) {
        val point = Point.fromLngLat(location.longitude, location.latitude)
        // Each fix reaches the listeners once, with no steps in between, whereas the SDK's puck
        // animator reports the indicator on every frame as it glides to the new position.
        positionListeners.toList().forEach { it.onIndicatorPositionChanged(point) }
        if (location.hasBearing()) bearingListeners.toList().forEach { it.onIndicatorBearingChanged(location.bearing.toDouble()) }
    }
}

val MapView.location: LocationComponentPlugin
    get() = locationPlugin
