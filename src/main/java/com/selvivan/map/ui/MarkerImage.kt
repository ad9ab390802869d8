/*
 * Marker styles for the map, each a filled circle of one colour and size. createImage renders the
 * bitmap, and options places a point annotation that refers to that bitmap by id.
 */
package com.selvivan.map.ui

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions
import com.selvivan.R
import com.selvivan.geodata.GeoPoint
import kotlin.math.roundToInt

enum class MarkerImage(private val colorId: Int, private val sizeInDip: Int) {
    CURRENT_TOUR_POINT(R.color.map_marker_current, 26),
    TOUR_POINT(R.color.map_marker_station, 18),
    OTHER_TOUR_POINT(R.color.map_marker_other_tour, 14),
    AGGREGATED_TOUR_POINTS(R.color.map_marker_aggregated, 30);

    /**
     * For example, AGGREGATED_TOUR_POINTS gives marker_aggregated_tour_points.
     */
    val id: String
        get() = "marker_" + name.lowercase()

    fun createImage(resources: Resources): Bitmap {
        // Converts dip to pixels and rounds. 26 dip at density 2.625 is 68.25, which gives a 68 by
        // 68 bitmap with a circle of radius 34 in its centre.
        val size = (sizeInDip * resources.displayMetrics.density).roundToInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ResourcesCompat.getColor(resources, colorId, null) }
        Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return bitmap
    }

    /**
     * Only the image id is set, so the marker shows only if the bitmap from createImage was added
     * to the map style under id.
     */
    fun options(location: GeoPoint): PointAnnotationOptions =
        PointAnnotationOptions().withPoint(location.toLatLng()).withIconImage(id)
}
