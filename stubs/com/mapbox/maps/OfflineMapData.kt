// Stand-in for the offline regions of the Mapbox Maps SDK v10 (not on Maven Central): a region is the map tiles that
// cover its bounds at its zoom levels, each TILE_SIZE bytes. Stored, every tile is a file of that size in the
// region's folder; nothing is drawn from them, and the label language is not kept.
package com.mapbox.maps

import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.tan

object OfflineMapData {
    const val TILE_SIZE = 25_000

    private fun tileX(lng: Double, zoom: Int) = floor((lng + 180) / 360 * (1 shl zoom)).toInt()

    private fun tileY(lat: Double, zoom: Int): Int {
        val latRad = Math.toRadians(lat)
        return floor((1 - ln(tan(latRad) + 1 / cos(latRad)) / PI) / 2 * (1 shl zoom)).toInt()
    }

    /** "zoom-x-y" of each tile; tile rows count from the north. */
    private fun tiles(bounds: CoordinateBounds, zoomLevels: IntRange) = zoomLevels.flatMap { zoom ->
        (tileX(bounds.southwest.longitude(), zoom)..tileX(bounds.northeast.longitude(), zoom)).flatMap { x ->
            (tileY(bounds.northeast.latitude(), zoom)..tileY(bounds.southwest.latitude(), zoom)).map { y -> "$zoom-$x-$y" }
        }
    }

    fun expectedSize(bounds: CoordinateBounds, zoomLevels: IntRange): Long =
        tiles(bounds, zoomLevels).size * TILE_SIZE.toLong()

    fun storedSize(regionDir: File): Long = regionDir.listFiles()?.sumOf { it.length() } ?: 0L

    fun store(regionDir: File, bounds: CoordinateBounds, zoomLevels: IntRange, language: String) {
        regionDir.mkdirs()
        tiles(bounds, zoomLevels).forEach { File(regionDir, it).writeBytes(ByteArray(TILE_SIZE)) }
    }
}
