// Stand-in for the Mapbox Maps SDK v10 map-loaded listener (not on Maven Central), told when a style has loaded.
package com.mapbox.maps.plugin.delegates.listeners

import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData

fun interface OnMapLoadedListener {
    fun onMapLoaded(eventData: MapLoadedEventData)
}
