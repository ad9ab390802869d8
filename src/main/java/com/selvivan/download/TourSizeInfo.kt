package com.selvivan.download

import android.content.Context
import com.selvivan.resource.Resource
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

data class TourSizeInfo(val resources: ResourcesSize, val mapData: MapDataSize) {

    data class ResourcesSize(val overallSize: Long, val downloadedSize: Long, val downloadedCompletely: Boolean)

    data class MapDataSize(val expectedOverallSize: Long, val downloadedSize: Long)

    val downloadedSize: Long
        get() = resources.downloadedSize + mapData.downloadedSize

    val isSomethingToDownload: Boolean
        get() = !resources.downloadedCompletely || mapData.downloadedSize < mapData.expectedOverallSize

    companion object {
        fun resourcesOf(tour: TourWithPoints): List<Resource> =
            tour.points.flatMap { it.allResources() }.distinctBy { it.url }

        suspend fun of(context: Context, tour: TourWithPoints): TourSizeInfo = withContext(Dispatchers.IO) {
            val resources = resourcesOf(tour)
            val stored = resources.filter { it.getFromCache(context) != null }
            TourSizeInfo(
                ResourcesSize(resources.sumOf { it.sizeInBytes }, stored.sumOf { it.sizeInBytes }, stored.size == resources.size),
                MapDataSize(OfflineMapData.expectedSize(tour), OfflineMapData.storedSize(context, tour.id))
            )
        }
    }
}
