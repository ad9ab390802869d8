/*
 * Tracks which station of a tour is selected and derives the selected point from the inherited
 * tour data. loadTourByStationId asks the API for the tour that owns a station, selects the
 * station, then loads that tour. The previous/next actions move the selection through
 * PointWithTour. selectedTourPoint re-evaluates when either the selection or tourWithPoints
 * changes, and each newly selected non-null point is recorded in TourPointHistory.
 */
package com.selvivan.tour.ui.details

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.selvivan.R
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.Tour
import com.selvivan.tour.TourPointHistory
import com.selvivan.tour.TourPointId
import com.selvivan.tour.ui.TourSmallInfoViewModel
import kotlinx.coroutines.launch

class TourPointDetailsViewModel(app: Application): TourDetailsViewModel(app) {

    private val _selectedTourPointId = MutableLiveData<TourPointId?>(null)
    val selectedTourPointId: LiveData<TourPointId?> get() = _selectedTourPointId

    // TourPointId and TourWithPoints -> pick specific station in tour
    val selectedTourPoint = _selectedTourPointId.switchMap{ poiId ->
        tourWithPoints.map{tourWithPois -> tourWithPois.point(poiId)}
    }

    // provides the UI with tour info and the user actions for stepping through the tour
    val tourSmallInfoViewModel: TourSmallInfoViewModel = object: TourSmallInfoViewModel() {
        override val tour: LiveData<Tour> =
            this@TourPointDetailsViewModel.tour.map { t -> t }
        // Follows selectedTourPoint and emits null whenever that point is null.
        override val positionInTour: LiveData<Int?> =
            selectedTourPoint.map { p -> p?.positionInTour }

        override fun closeCurrentTour() {
            // not handled here
        }
        override fun selectPreviousStationInTour() {
            selectPreviousStation()
        }
        override fun selectNextStationInTour() {
            selectNextStation()
        }
    }

    /**
     * Returns null until both the tour data and a selection exist, or when the tour has no point
     * with the selected id; otherwise pairs the point with its tour so neighbours can be looked
     * up.
     */
    fun getPointWithTour(): PointWithTour? {
        val tourWithStations = tourWithPoints.value
        val poiId = _selectedTourPointId.value
        return if (tourWithStations != null && poiId != null) {
            tourWithStations.point(poiId)?.let {
                PointWithTour(it, tourWithStations)
            }
        } else {
            null
        }
    }

    fun loadTourByStationId(id: TourPointId, forceReload: Boolean) {
        primaryLoadingInfo.value = LoadingInfo.loadingWithText(msg(R.string.guidedetails_load_tourdata))
        viewModelScope.launch {
            val res = apiAccess.loadTourIdForStationId(id)
            // The loading indicator is cleared before branching, so on failure the error replaces
            // it.
            primaryLoadingInfo.value = LoadingInfo.notLoading
            if (res is ApiCallSuccess) {
                // The station is selected before the tour loads, so selectedTourPoint can resolve
                // once the tour data arrives.
                selectTourPoint(id)
                load(res.value, forceReload)
            } else if(res is ApiCallFailure) {
                primaryLoadingInfo.value = LoadingInfo.error(res.errorAsString)
            }
        }
    }

    // select previous / next station
    fun selectPreviousStation() {
        // Does nothing without tour data and a selection; when previousPoint returns null the
        // selection stays unchanged.
        val pointWithTour = getPointWithTour() ?: return
        pointWithTour.previousPoint()?.let { selectTourPoint(it.id) }
    }

    fun selectNextStation() {
        val pointWithTour = getPointWithTour() ?: return
        pointWithTour.nextPoint()?.let {selectTourPoint(it.id)}
    }

    // selection handling
    fun selectTourPoint(tourPointId: TourPointId?) {
        // Skipping an unchanged id avoids re-notifying observers and adding a duplicate history
        // entry; a null id clears the selection without touching the history.
        if (_selectedTourPointId.value != tourPointId) {
            _selectedTourPointId.value = tourPointId
            if (tourPointId != null) {
                // store the selection for the tour's history
                TourPointHistory.addPoint(tourPointId, baseContext())
            }
        }
    }
}
