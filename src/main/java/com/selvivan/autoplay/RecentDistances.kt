/*
 * Holds distance samples for one station at a time, so switching station discards the old samples,
 * and decides from them whether the distance has clearly decreased.
 */
package com.selvivan.autoplay

import com.selvivan.tour.TourPointId

class RecentDistances {
    @Volatile
    var distances: DistancesToStation? = null

    fun distancesForStation(station: TourPointId): List<DistanceAtTime> {
        return distances?.let {
            if (it.station == station) it.distances else null
        } ?: emptyList()
    }

    fun addNewDistance(station: TourPointId, distanceInMeters: Double, currentTime: Long) {
        val currentDistances = this.distances
        // A different station or no history starts a fresh single-sample list.
        distances = if (currentDistances?.station == station) {
            currentDistances.withNewDistance(distanceInMeters, currentTime)
        } else {
            DistancesToStation(
                station, listOf(
                    DistanceAtTime(
                        distanceInMeters,
                        currentTime
                    )
                )
            )
        }
    }

    /**
     * Returns true only with at least 10 samples, the first more than 15 m farther than the last,
     * and the first at least 10 s before currentTime. In that case, more than half the sample
     * count must be later samples that are closer than the first.
     */
    fun isTurnDetectedForStation(station: TourPointId, currentTime: Long): Boolean {
        val currentDistances = this.distances?.takeIf { it.station == station } ?: return false
        if (currentDistances.distances.size < MIN_DISTANCES) {
            return false
        }

        val first = currentDistances.distances.first()
        val last = currentDistances.distances.last()
        return if (first.distanceInMeters - last.distanceInMeters > MIN_METERS && first.timeInMillis + MIN_TIME_MILLIS <= currentTime) {
            // Example: 12 samples starting at 40 m; 12 / 2 is 6, so at least 7 of the 11 later
            // samples must be below 40 m.
            currentDistances.distances.drop(1).count { first.distanceInMeters - it.distanceInMeters > 0 } > currentDistances.distances.size / 2
        } else {
            return false
        }
    }

    companion object {
        private const val MIN_TIME_MILLIS = 10_000
        private const val MIN_METERS = 15
        private const val MIN_DISTANCES = 10
    }
}
