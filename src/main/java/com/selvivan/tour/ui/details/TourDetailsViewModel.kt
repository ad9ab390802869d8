/*
 * Loads a tour with its stations for the details screens and publishes it, with its loading state,
 * as LiveData; tour is derived from the same source.
 */
package com.selvivan.tour.ui.details

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.selvivan.R
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.Tour
import com.selvivan.tour.TourHistory
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.launch

open class TourDetailsViewModel(app: Application) : BaseViewModel(app) {

    val primaryLoadingInfo = MutableLiveData(LoadingInfo.notLoading)
    private val _tourWithPoints = MutableLiveData<TourWithPoints>()
    val tourWithPoints: LiveData<TourWithPoints> get() = _tourWithPoints
    val tour: LiveData<Tour> = _tourWithPoints.map { it.tour }

    fun load(tourId: TourId, forceReload: Boolean) {
        // The tour enters the history before loading starts, so it is recorded even when the load
        // fails.
        TourHistory.addTour(tourId, baseContext())
        viewModelScope.launch {
            primaryLoadingInfo.value = LoadingInfo.loadingWithText(msg(R.string.guidedetails_load_tourdata))
            // forceReload skips the cache and always loads; otherwise a cached tour is used when
            // present.
            when (val result = if (forceReload) TourWithPoints.load(tourId) else TourWithPoints.getFromCacheOrLoad(tourId)) {
                is ApiCallSuccess -> {
                    primaryLoadingInfo.value = LoadingInfo.notLoading
                    _tourWithPoints.value = result.value
                }
                is ApiCallFailure -> primaryLoadingInfo.value = LoadingInfo.error(result.errorAsString)
            }
        }
    }
}
