// Plain stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps:android, not served by Maven Central): the listener
// that MapboxMap tells when a style has been loaded. It renders nothing.
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData

fun interface OnMapLoadedListener {
    fun onMapLoaded(eventData: MapLoadedEventData)
}
