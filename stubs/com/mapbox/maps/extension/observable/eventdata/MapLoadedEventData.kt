// Stand-in for the Mapbox Maps SDK v10 map-loaded event data (not on Maven Central): begin and end in milliseconds.
package com.mapbox.maps.extension.observable.eventdata

data class MapLoadedEventData(val begin: Long, val end: Long?)
