/*
 * Picks the station autoplay should head for and measures how far a location lies outside a
 * station's trigger radius.
 */
package com.selvivan.autoplay

import com.selvivan.geodata.GeoPoint
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.TourWithPoints

object AutoPlayUtil {

    /** The nearest unfinished station with a full audio file; in a tour with connected stations the next one in order,
     * unless the walker is clearly heading for the nearest one (RecentDistances), which is then hinted. */
    fun findNearestUnfinishedStation(
        location: GeoPoint,
        tourWithPoints: TourWithPoints,
        state: AutoPlayState,
        recentDistances: RecentDistances
    ): FullTourPoint? {
        // Filtering keeps the sorted order, so first() below is the next station in order.
        val unfinished = tourWithPoints.sortedPoints()
            .filter { it.audioFile() != null && !state.isFinished(tourWithPoints.id, it.id) }
        val nearest = unfinished.minByOrNull { location.distanceInMetersTo(it.location) } ?: return null
        val next = unfinished.first()
        if (!tourWithPoints.tour.pointsConnected || nearest.id == next.id) return nearest

        val now = System.currentTimeMillis()
        // Distances are recorded only when the nearest and the next station differ.
        recentDistances.addNewDistance(nearest.id, location.distanceInMetersTo(nearest.location).toDouble(), now)
        // With A finished, B next and C nearest, B is returned until a turn toward C is detected.
        return if (recentDistances.isTurnDetectedForStation(nearest.id, now)) {
            state.showLinearModeLeftNotification()
            nearest
        } else {
            next
        }
    }

    /**
     * Negative once inside the radius: 120 m away with a radius of 50 gives 70, and 30 m away
     * gives -20.
     */
    fun distanceToAutoPlayRadius(location: GeoPoint, point: FullTourPoint): Long =
        location.distanceInMetersTo(point.location) - point.getDistanceForAutoPlayOrDefault()
}
