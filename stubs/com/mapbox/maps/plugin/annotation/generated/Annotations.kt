// Stand-in for the Mapbox Maps SDK v10 point and polyline annotations (not on Maven Central). Nothing is drawn; each
// annotation keeps the options it was created with.
package com.mapbox.maps.plugin.annotation.generated

import com.mapbox.geojson.Point
import com.mapbox.maps.plugin.annotation.Annotation
import com.mapbox.maps.plugin.annotation.AnnotationManager
import com.mapbox.maps.plugin.annotation.AnnotationPlugin

class PointAnnotation internal constructor(
    id: Long, val point: Point, val iconImage: String?, val textField: String?
) : Annotation(id)

class PointAnnotationOptions {
    internal var point: Point? = null
    internal var iconImage: String? = null
    internal var textField: String? = null

    fun withPoint(point: Point) = apply { this.point = point }
    fun withIconImage(iconImage: String) = apply { this.iconImage = iconImage }
    fun withTextField(textField: String) = apply { this.textField = textField }
}

/**
 * Options never given a point fail here on the !! with a NullPointerException, where the SDK
 * throws its own annotation exception for a missing geometry.
 */
class PointAnnotationManager internal constructor() : AnnotationManager<PointAnnotation, PointAnnotationOptions>(
    { id, option -> PointAnnotation(id, option.point!!, option.iconImage, option.textField) })

fun AnnotationPlugin.createPointAnnotationManager() = register(PointAnnotationManager())

class PolylineAnnotation internal constructor(
    id: Long, val points: List<Point>, val lineColorInt: Int?, val lineWidth: Double?
) : Annotation(id)

class PolylineAnnotationOptions {
    // Options never given points make an empty polyline here, while the SDK refuses to build
    // options that have no geometry.
    internal var points: List<Point> = emptyList()
    internal var lineColor: Int? = null
    internal var lineWidth: Double? = null

    fun withPoints(points: List<Point>) = apply { this.points = points }
    fun withLineColor(lineColor: Int) = apply { this.lineColor = lineColor }
    fun withLineWidth(lineWidth: Double) = apply { this.lineWidth = lineWidth }
}

class PolylineAnnotationManager internal constructor() : AnnotationManager<PolylineAnnotation, PolylineAnnotationOptions>(
    { id, option -> PolylineAnnotation(id, option.points, option.lineColor, option.lineWidth) })

fun AnnotationPlugin.createPolylineAnnotationManager() = register(PolylineAnnotationManager())
