// Plain stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps:android, not served by Maven Central): the times
// (milliseconds) at which a map load began and ended. It renders nothing.
package com.mapbox.maps.extension.observable.eventdata

data class MapLoadedEventData(val begin: Long, val end: Long?)
