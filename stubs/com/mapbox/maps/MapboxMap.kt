// Stand-in for the Mapbox Maps SDK v10 camera and style (not on Maven Central). It renders nothing. The camera is
// projected north-up with Web Mercator (512 px tiles) over the view's size (the screen's size before layout); the
// bearing is kept but does not rotate the projection.
package com.mapbox.maps

import android.view.View
import com.mapbox.geojson.Point
import com.mapbox.maps.extension.observable.eventdata.MapLoadedEventData
import com.mapbox.maps.plugin.delegates.listeners.OnMapLoadedListener
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sinh
import kotlin.math.tan

class MapboxMap internal constructor(private val view: View) {

    private var center: Point = Point.fromLngLat(0.0, 0.0)
    private var zoom = 0.0
    private var bearing = 0.0
    private val mapLoadedListeners = mutableListOf<OnMapLoadedListener>()

    var style: Style? = null
        private set

    val cameraState: CameraState
        get() = CameraState(center, zoom, bearing)

    /**
     * Only centre, zoom and bearing are taken; pitch, padding and anchor are ignored here, while
     * the SDK applies them.
     */
    fun setCamera(cameraOptions: CameraOptions) {
        cameraOptions.center?.let { center = it }
        cameraOptions.zoom?.let { zoom = it.coerceIn(0.0, MAX_ZOOM) }
        cameraOptions.bearing?.let { bearing = it }
    }

    /** The style is loaded at once: the callback gets it, then the map-loaded listeners are told. */
    fun loadStyleUri(styleUri: String, onStyleLoaded: Style.OnStyleLoaded) {
        val begin = System.currentTimeMillis()
        val loaded = Style(styleUri)
        style = loaded
        loaded.isStyleLoaded = true
        onStyleLoaded.onStyleLoaded(loaded)
        val eventData = MapLoadedEventData(begin, System.currentTimeMillis())
        mapLoadedListeners.toList().forEach { it.onMapLoaded(eventData) }
    }

    fun addOnMapLoadedListener(listener: OnMapLoadedListener) {
        mapLoadedListeners += listener
    }

    fun removeOnMapLoadedListener(listener: OnMapLoadedListener) {
        mapLoadedListeners -= listener
    }

    fun pixelForCoordinate(coordinate: Point): ScreenCoordinate {
        val scale = scale(zoom)
        return ScreenCoordinate(
            (x(coordinate) - x(center)) * scale + width() / 2,
            (y(coordinate) - y(center)) * scale + height() / 2
        )
    }

    /**
     * Pitch is ignored here; the SDK's bounds cover a tilted view.
     */
    fun coordinateBoundsForCamera(camera: CameraOptions): CoordinateBounds {
        val center = camera.center ?: center
        val scale = scale(camera.zoom ?: zoom)
        val dx = width() / 2 / scale
        val dy = height() / 2 / scale
        return CoordinateBounds(
            coordinate(x(center) - dx, y(center) + dy),
            coordinate(x(center) + dx, y(center) - dy)
        )
    }

    /** The camera that fits the bounds into the view less the padding (a single point gets the top zoom). */
    fun cameraForCoordinateBounds(bounds: CoordinateBounds, padding: EdgeInsets): CameraOptions {
        val sw = bounds.southwest
        val ne = bounds.northeast
        val fit = min(
            (width() - padding.left - padding.right) / (x(ne) - x(sw)),
            (height() - padding.top - padding.bottom) / (y(sw) - y(ne))
        )
        val zoom = log2(fit / TILE_SIZE).coerceIn(0.0, MAX_ZOOM)
        val scale = scale(zoom)
        // Uneven padding shifts the fitted area off the view's centre.
        val center = coordinate(
            (x(sw) + x(ne)) / 2 + (padding.right - padding.left) / 2 / scale,
            (y(sw) + y(ne)) / 2 + (padding.bottom - padding.top) / 2 / scale
        )
        return CameraOptions.Builder().center(center).zoom(zoom).build()
    }

    private fun width() = (view.width.takeIf { it > 0 } ?: view.resources.displayMetrics.widthPixels).toDouble()

    private fun height() = (view.height.takeIf { it > 0 } ?: view.resources.displayMetrics.heightPixels).toDouble()

    private fun scale(zoom: Double) = TILE_SIZE * 2.0.pow(zoom)

    private fun coordinate(x: Double, y: Double) = Point.fromLngLat(
        x.coerceIn(0.0, 1.0) * 360 - 180,
        Math.toDegrees(atan(sinh(PI * (1 - 2 * y.coerceIn(0.0, 1.0)))))
    )

    internal companion object {
        const val TILE_SIZE = 512.0
        const val MAX_ZOOM = 22.0
        const val MAX_LATITUDE = 85.051128

        /** Web Mercator, 0..1 from west to east and from north to south. */
        fun x(point: Point) = (point.longitude() + 180) / 360

        fun y(point: Point): Double {
            val lat = Math.toRadians(point.latitude().coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
            return (1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2
        }
    }
}
