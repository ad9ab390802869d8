package com.selvivan.download

import android.content.Context
import com.selvivan.resource.Resource
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

/**
 * Stands in for the offline region of a map SDK (none is available): for every zoom level of the
 * tour's download range a file "map/<zoom>.txt" in the tour's storage folder that lists the map
 * tiles ("zoom/x/y") covering the tour, after a line with the tour id and the label language.
 */
object OfflineMapData {

    private fun dir(context: Context, tourId: TourId) = File(Resource.tourStorageDir(context, tourId), "map")

    private fun zoomLevels(tour: TourWithPoints): IntRange =
        tour.minAndMaxZoomForOfflineMapDownload()?.let { it.minZoom..it.maxZoom } ?: IntRange.EMPTY

    private fun tileX(lng: Double, zoom: Int) = floor((lng + 180) / 360 * (1 shl zoom)).toInt()

    private fun tileY(lat: Double, zoom: Int): Int {
        val latRad = Math.toRadians(lat)
        return floor((1 - ln(tan(latRad) + 1 / cos(latRad)) / PI) / 2 * (1 shl zoom)).toInt()
    }

    private fun content(tour: TourWithPoints, zoom: Int, language: String): String {
        val bounds = tour.boundsIncludingConnections
        return buildString {
            append("${tour.id.value} $language\n")
            for (x in tileX(bounds.southWest.lng, zoom)..tileX(bounds.northEast.lng, zoom)) {
                // Tile rows count from the north.
                for (y in tileY(bounds.northEast.lat, zoom)..tileY(bounds.southWest.lat, zoom)) {
                    append("$zoom/$x/$y\n")
                }
            }
        }
    }

    fun expectedSize(tour: TourWithPoints): Long =
        zoomLevels(tour).sumOf { content(tour, it, tour.tour.language).length.toLong() }

    fun storedSize(context: Context, tourId: TourId): Long =
        dir(context, tourId).listFiles()?.sumOf { it.length() } ?: 0L

    fun store(context: Context, tour: TourWithPoints, language: String) {
        val dir = dir(context, tour.id)
        dir.mkdirs()
        for (zoom in zoomLevels(tour)) {
            File(dir, "$zoom.txt").writeText(content(tour, zoom, language))
        }
    }
}
