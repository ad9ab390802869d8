/*
 * Immutable list of timed distance samples to one station, where each update returns a copy with
 * at most one new sample per half second and only the last 30 seconds kept.
 */
package com.selvivan.autoplay

import com.selvivan.tour.TourPointId

data class DistancesToStation(val station: TourPointId, val distances: List<DistanceAtTime>) {
    fun withNewDistance(distanceInMeters: Double, currentTime: Long): DistancesToStation {
        val last = distances.lastOrNull()
        // Example: at currentTime 40000 the copy keeps samples timed at 10000 or later and appends
        // the new one.
        return if (last == null || last.timeInMillis < currentTime - 500 /* 1/2 second ago */) {
            copy(
                distances = distances
                    .filter { it.timeInMillis >= currentTime - RECORD_DISTANCES_DURATION_MILLIS }
                        + DistanceAtTime(distanceInMeters, currentTime)
            )
        } else {
            this
        }
    }

    companion object {
        private const val RECORD_DISTANCES_DURATION_MILLIS = 30_000
    }
}
