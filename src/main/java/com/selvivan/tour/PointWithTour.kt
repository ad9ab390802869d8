/*
 * Ties a point to the tour it belongs to and finds its neighbours by positionInTour. Positions
 * need not be consecutive, because every lookup filters the sorted points by comparison rather
 * than by index.
 */
package com.selvivan.tour

import android.content.Context
import kotlin.math.abs

data class PointWithTour(val point: FullTourPoint, val tourWithPoints: TourWithPoints) {
    val tour: Tour
        get() = tourWithPoints.tour
    val tourId: TourId
        get() = tourWithPoints.id
    val id: TourPointId
        get() = point.id
    val positionInTour: Int
        get() = point.positionInTour
    val points: List<FullTourPoint>
        get() = tourWithPoints.points

    private fun pointsBefore() = tourWithPoints.sortedPoints().filter { it.positionInTour < positionInTour }

    private fun pointsAfter() = tourWithPoints.sortedPoints().filter { it.positionInTour > positionInTour }

    /**
     * With positions 1, 2 and 4 and this point at 2, the previous point is 1 and the next is 4. At
     * either end of the tour the answer is null.
     */
    fun previousPoint(): FullTourPoint? = pointsBefore().lastOrNull()

    fun nextPoint(): FullTourPoint? = pointsAfter().firstOrNull()

    fun previousPointWithAudio(): FullTourPoint? = pointsBefore().lastOrNull { it.hasAudio() }

    fun nextPointWithAudio(): FullTourPoint? = pointsAfter().firstOrNull { it.hasAudio() }

    fun withPointInSameTour(point: FullTourPoint) = PointWithTour(point, tourWithPoints)

    /**
     * The next station with audio that is not finished yet, else the unfinished one with audio
     * nearest by position, else null.
     */
    fun findNextOrNearestUnfinishedStationWithAudio(context: Context): FullTourPoint? {
        val store = FinishedTourPointsStore(context)
        // The current point never counts, even if it is unfinished, and the store is read anew on
        // each call.
        val unfinished = tourWithPoints.sortedPoints()
            .filter { it.id != id && it.hasAudio() && !store.isFinished(tourId, it.id) }
        // A later station wins even if an earlier one is closer. From position 5 with 2 and 7
        // left, the answer is 7. With 2 and 3 left it is 3, and a tie goes to the lower position
        // because it comes first.
        return unfinished.firstOrNull { it.positionInTour > positionInTour }
            ?: unfinished.minByOrNull { abs(it.positionInTour - positionInTour) }
    }
}
