/*
 * Implements AutoPlayState on SharedPreferences. The finished state is read fresh on every call,
 * and the notice about leaving linear mode is signalled through a process-wide LiveData.
 */
package com.selvivan.tour

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.selvivan.autoplay.AutoPlayState

/**
 * The stations of each tour that were played completely, kept in SharedPreferences as a set
 * of point ids per tour id.
 */
class FinishedTourPointsStore(context: Context) : AutoPlayState {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun finishedPoints(tourId: TourId): Set<String> =
        prefs.getStringSet(tourId.value, null) ?: emptySet()

    override fun isFinished(tourId: TourId, pointId: TourPointId) =
        pointId.value in finishedPoints(tourId)

    override fun setFinished(tourId: TourId, pointId: TourPointId) {
        // Builds a new set instead of changing the one returned by getStringSet. Marking an
        // already finished point again leaves the set unchanged.
        prefs.edit().putStringSet(tourId.value, finishedPoints(tourId) + pointId.value).apply()
    }

    override fun showLinearModeLeftNotification() {
        // postValue allows calls from any thread, and every observer of the shared LiveData then
        // sees true.
        Companion.showLinearModeLeftNotification.postValue(true)
    }

    companion object {
        private const val PREFS_NAME = "finishedTourPoints"

        val showLinearModeLeftNotification = MutableLiveData(false)
    }
}
