// Plain stand-in for the Mapbox Maps SDK v10 gestures plugin (com.mapbox.maps:android, not served by Maven Central).
// It renders nothing and handles no gestures; the plugin only keeps its settings.
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate

class GesturesPlugin internal constructor() {
    /** The pixel that pinch zooms centre on; null means the pinch's own centre. */
    var focalPoint: ScreenCoordinate? = null
}

val MapView.gestures: GesturesPlugin
    get() = gesturesPlugin
