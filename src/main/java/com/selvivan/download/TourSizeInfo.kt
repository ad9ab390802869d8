/*
 * Measures how much of a tour is stored on the device and how much is still to download, and
 * stores the tour's offline map region. Resources, deduplicated by url, count as stored when their
 * file exists in the tour's storage dir. The map part compares the expected size of the region
 * with what the "map" subfolder of that dir holds. Both map calls use the same bounds and zoom
 * range, so expected and stored sizes describe the same region.
 */
package com.selvivan.download

import android.content.Context
import com.mapbox.maps.OfflineMapData
import com.selvivan.resource.Resource
import com.selvivan.tour.TourWithPoints
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class TourSizeInfo(val resources: ResourcesSize, val mapData: MapDataSize) {

    data class ResourcesSize(val overallSize: Long, val downloadedSize: Long, val downloadedCompletely: Boolean)

    data class MapDataSize(val expectedOverallSize: Long, val downloadedSize: Long)

    val downloadedSize: Long
        get() = resources.downloadedSize + mapData.downloadedSize

    /**
     * Something is left when any resource file is missing or the stored map data is smaller than
     * expected; stored map data at or above the expected size counts as done.
     */
    val isSomethingToDownload: Boolean
        get() = !resources.downloadedCompletely || mapData.downloadedSize < mapData.expectedOverallSize

    companion object {
        /**
         * Points that share a url count once, so a shared file is neither summed twice nor
         * expected twice.
         */
        fun resourcesOf(tour: TourWithPoints): List<Resource> =
            tour.points.flatMap { it.allResources() }.distinctBy { it.url }

        private fun mapDataDir(context: Context, tour: TourWithPoints) = File(Resource.tourStorageDir(context, tour.id), "map")

        /**
         * When the tour gives no zoom bounds, the empty range is passed on to both map calls.
         */
        private fun mapZoomLevels(tour: TourWithPoints) =
            tour.minAndMaxZoomForOfflineMapDownload()?.let { it.minZoom..it.maxZoom } ?: IntRange.EMPTY

        /** The map's offline region of the tour's area. */
        fun storeMapData(context: Context, tour: TourWithPoints, language: String) =
            OfflineMapData.store(mapDataDir(context, tour), tour.boundsIncludingConnections.toLatLngBounds(), mapZoomLevels(tour), language)

        /** Counts what the tour's own folder holds. */
        suspend fun of(context: Context, tour: TourWithPoints): TourSizeInfo = withContext(Dispatchers.IO) {
            val resources = resourcesOf(tour)
            // A resource counts as stored only if its file exists, and it is summed with its
            // declared sizeInBytes rather than the size on disk, so any existing file counts in
            // full.
            val stored = resources.filter { it.storedFile(context, tour.id).isFile }
            // downloadedCompletely compares counts, so a tour with no resources reads as complete
            // (0 == 0).
            TourSizeInfo(
                ResourcesSize(resources.sumOf { it.sizeInBytes }, stored.sumOf { it.sizeInBytes }, stored.size == resources.size),
                MapDataSize(OfflineMapData.expectedSize(tour.boundsIncludingConnections.toLatLngBounds(), mapZoomLevels(tour)),
                    OfflineMapData.storedSize(mapDataDir(context, tour)))
            )
        }
    }
}
