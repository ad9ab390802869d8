// Stand-in for the Mapbox Maps SDK v10 gestures plugin (not on Maven Central); it handles no gestures, only keeps
// its settings.
package com.mapbox.maps.plugin.gestures

import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate

class GesturesPlugin internal constructor() {
    var focalPoint: ScreenCoordinate? = null
}

val MapView.gestures: GesturesPlugin
    get() = gesturesPlugin
