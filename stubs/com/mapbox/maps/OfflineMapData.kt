// Stand-in for the offline regions of the Mapbox Maps SDK v10 (not on Maven Central): a region is the map tiles that
// cover its bounds at its zoom levels, each TILE_SIZE bytes. Stored, every tile is a file of that size in the
// region's folder; nothing is drawn from them, and the label language is not kept.
package com.mapbox.maps

import java.io.File
import kotlin.math.floor

object OfflineMapData {
    const val TILE_SIZE = 25_000

    /** The tile's column or row at zoom for a map position (0..1) of MapboxMap's projection. */
    private fun tile(position: Double, zoom: Int) = floor(position * (1 shl zoom)).toInt()

    /** "zoom-x-y" of each tile; tile rows count from the north. */
    private fun tiles(bounds: CoordinateBounds, zoomLevels: IntRange) = zoomLevels.flatMap { zoom ->
        (tile(MapboxMap.x(bounds.southwest), zoom)..tile(MapboxMap.x(bounds.northeast), zoom)).flatMap { x ->
            (tile(MapboxMap.y(bounds.northeast), zoom)..tile(MapboxMap.y(bounds.southwest), zoom)).map { y -> "$zoom-$x-$y" }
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
