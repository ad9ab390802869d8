// Stand-in for the Mapbox Maps SDK v10 camera animations plugin (not on Maven Central): the camera moves at once.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

/**
 * Takes no animation options or listener, unlike the plugin's easeTo.
 */
fun MapboxMap.easeTo(cameraOptions: CameraOptions) = setCamera(cameraOptions)
