/*
 * Holds the selection state of the map screen as an immutable value: the chosen tour and station
 * plus the last loaded points of all tours. Selection takes two steps: setSelectedTourId records
 * only the ids, and setSelectedTour later adds the loaded tour and looks the station up in it.
 * Every transition, including closing the tour, carries over the loaded map points.
 */
package com.selvivan.map

import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithOptionalPoint
import com.selvivan.tour.TourWithPoints

/**
 * The selected tour and station, and the points of all tours loaded for the viewport (geoPointsWithTour). The ids
 * are set before the tour is loaded; each change returns a new state.
 */
data class TourStateOnMap(
    val currentTour: TourWithPoints?,
    val currentTourPoint: FullTourPoint?,
    val geoPointsWithTour: TourPointsForMap?,
    val currentTourId: TourId? = currentTour?.id,
    val currentTourPointId: TourPointId? = currentTourPoint?.id
) {
    /** The other tours' points are shown only while no tour is selected; they are kept for when it is closed. */
    val tourPointsForMap: TourPointsForMap?
        get() = if (currentTourId == null) geoPointsWithTour else null

    /**
     * Needs both a loaded tour and a station, and is null otherwise.
     */
    val pointWithTour: PointWithTour?
        get() = currentTour?.let { tour -> currentTourPoint?.let { PointWithTour(it, tour) } }

    val tourWithPoint: TourWithOptionalPoint
        get() = TourWithOptionalPoint(currentTour, currentTourPoint)

    /**
     * The ids are cleared too, because their defaults derive from the null tour and null point.
     */
    fun closeSelectedTour() = TourStateOnMap(null, null, geoPointsWithTour)

    /**
     * Before the tour is loaded only the id is stored; after that, the point is looked up in the
     * tour through setSelectedTour.
     */
    fun setCurrentTourPoint(id: TourPointId?) =
        if (currentTour == null) copy(currentTourPointId = id) else setSelectedTour(id, currentTour)

    /**
     * Drops any loaded tour and point, even when tourId is the current one.
     */
    fun setSelectedTourId(tourId: TourId?, pointId: TourPointId?) =
        TourStateOnMap(null, null, geoPointsWithTour, tourId, pointId)

    /**
     * Leaves the selection as it is.
     */
    fun setTourPointsForMap(tourPointsForMap: TourPointsForMap) = copy(geoPointsWithTour = tourPointsForMap)

    fun setSelectedTour(pointId: TourPointId?, tour: TourWithPoints): TourStateOnMap {
        val point = tour.point(pointId)
        // The stored point id comes from the point that was found, so when tour.point gives null
        // the point id is cleared as well.
        return TourStateOnMap(tour, point, geoPointsWithTour, tour.id, point?.id)
    }

    companion object {
        /**
         * The start state, with nothing selected and no points loaded.
         */
        val empty = TourStateOnMap(null, null, null)
    }
}
