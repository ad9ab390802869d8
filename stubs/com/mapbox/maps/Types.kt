// Stand-in for the Mapbox Maps SDK v10 style and camera value types (not on Maven Central); a style draws nothing.
package com.mapbox.maps

import android.graphics.Bitmap
import com.mapbox.geojson.Point

class Style internal constructor(val styleURI: String) {

    var isStyleLoaded = false
        internal set

    /**
     * Drops the bitmap, so the style gains no image, unlike the SDK, which adds it to the style
     * under imageId for use as an icon.
     */
    fun addImage(imageId: String, bitmap: Bitmap) {
    }

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }
}

/**
 * Holds only center, zoom and bearing, while the SDK's CameraOptions also carries padding, anchor
 * and pitch.
 */
class CameraOptions private constructor(val center: Point?, val zoom: Double?, val bearing: Double?) {

    class Builder {
        private var center: Point? = null
        private var zoom: Double? = null
        private var bearing: Double? = null

        fun center(center: Point?) = apply { this.center = center }
        fun zoom(zoom: Double?) = apply { this.zoom = zoom }
        fun bearing(bearing: Double?) = apply { this.bearing = bearing }
        fun build() = CameraOptions(center, zoom, bearing)
    }
}

data class CameraState(val center: Point, val zoom: Double, val bearing: Double)

fun CameraState.toCameraOptions(): CameraOptions =
    CameraOptions.Builder().center(center).zoom(zoom).bearing(bearing).build()

data class EdgeInsets(val top: Double, val left: Double, val bottom: Double, val right: Double)

data class ScreenCoordinate(val x: Double, val y: Double)

data class CoordinateBounds(val southwest: Point, val northeast: Point)
