/*
 * Holds the tour points loaded for one map area, splits them into single markers and clusters, and
 * keeps a small cache of such loads with the newest first. load fetches the points for a
 * viewport's bounds, builds the split in init and puts the result at the front of the cache.
 * loadFromCache returns the newest cached load that covers a viewport at a similar zoom.
 */
package com.selvivan.map

import com.selvivan.GMApplication
import com.selvivan.common.PreferencesStore
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.GeoRect
import com.selvivan.http.ApiCallResult
import com.selvivan.tour.FullTourPoint
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.pow

data class AggregatedTourPoint(val location: GeoPoint, val numberOfPoints: Int, val bounds: GeoRect)

/**
 * The points of all tours in bounds, loaded for a viewport at zoom. Where points of different tours share a grid
 * cell of about 64 pixels, they are shown as one aggregated point.
 */
data class TourPointsForMap(val bounds: GeoRect, val zoom: Double, val points: List<FullTourPoint>) {

    val singlePoints: List<FullTourPoint>
    val aggregatedPoints: List<AggregatedTourPoint>

    init {
        // 64 pixels of a 512 pixel tile at the whole zoom level, in degrees.
        val cellSize = 45 / 2.0.pow(floor(zoom))
        // Cells are keyed by the floored lat and lng indices, so every cell spans the same number
        // of degrees on both axes.
        val cells = points.groupBy { floor(it.location.lat / cellSize) to floor(it.location.lng / cellSize) }.values
        // A cell is aggregated only when it holds points of two or more tours; many points of a
        // single tour stay separate markers.
        val (crowded, single) = cells.partition { cell -> cell.distinctBy { it.tourId }.size > 1 }
        singlePoints = single.flatten()
        aggregatedPoints = crowded.map { cell ->
            val cellBounds = GeoRect.fromPoints(cell.map { it.location })
            AggregatedTourPoint(cellBounds.center(), cell.size, cellBounds)
        }
    }

    /**
     * A viewport is served from this load only when it lies fully inside the load's bounds and is
     * less than one zoom level away; e.g. 12.0 against 12.8 passes, 12.0 against 13.0 does not.
     */
    fun contains(viewPort: MapViewPortInfo) = bounds.contains(viewPort.bounds) && abs(zoom - viewPort.zoom) < 1

    companion object {
        private const val CACHE_SIZE = 20

        private val cache = ArrayDeque<TourPointsForMap>()

        /**
         * The first match is the most recently loaded one that covers the viewport.
         */
        fun loadFromCache(viewPort: MapViewPortInfo): TourPointsForMap? = cache.firstOrNull { it.contains(viewPort) }

        suspend fun load(viewPort: MapViewPortInfo): ApiCallResult<TourPointsForMap> =
            PreferencesStore.getInstance(GMApplication.context).apiAccess.getTourPointsInArea(viewPort.bounds).map {
                TourPointsForMap(viewPort.bounds, viewPort.zoom, it).also { loaded ->
                    cache.addFirst(loaded)
                    // Only successful loads are cached; beyond 20 entries the oldest is dropped.
                    if (cache.size > CACHE_SIZE) cache.removeLast()
                }
            }
    }
}
