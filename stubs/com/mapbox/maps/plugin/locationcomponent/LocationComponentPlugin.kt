// Stand-in for the Mapbox Maps SDK v10 location component (not on Maven Central). It draws no puck and reads no
// location source: moveIndicator tells it where the device is.
package com.mapbox.maps.plugin.locationcomponent

import com.mapbox.geojson.Point
import com.mapbox.maps.MapView

fun interface OnIndicatorPositionChangedListener {
    fun onIndicatorPositionChanged(point: Point)
}

fun interface OnIndicatorBearingChangedListener {
    fun onIndicatorBearingChanged(bearing: Double)
}

class LocationComponentPlugin internal constructor() {

    var enabled = false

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

    /** A new device position (and heading): the listeners are told while the component is enabled. */
    fun moveIndicator(point: Point, bearing: Double? = null) {
        if (!enabled) return
        positionListeners.toList().forEach { it.onIndicatorPositionChanged(point) }
        bearing?.let { b -> bearingListeners.toList().forEach { it.onIndicatorBearingChanged(b) } }
    }
}

val MapView.location: LocationComponentPlugin
    get() = locationPlugin
