/*
 * Holds the map screen's state as one immutable TourStateOnMap in LiveData, and derives every
 * other tour stream from it with map and distinctUntilChanged. Every update goes through
 * changeState, which applies a function to the current value, or to the empty state, and stores
 * the result. init sets a tour loaded synchronously, then loadTour fetches it again in a coroutine
 * and passes the result to selectTour. loadTourPointsForMap fills the points for the visible
 * viewport while no tour is selected, and the small tour panel's callbacks feed back into the same
 * state changes.
 */
package com.selvivan.map.ui

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.loadingWhile
import com.selvivan.map.GeoCodeResult
import com.selvivan.map.MapViewPortInfo
import com.selvivan.map.TourPointsForMap
import com.selvivan.map.TourStateOnMap
import com.selvivan.tour.Tour
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithOptionalPoint
import com.selvivan.tour.TourWithPoints
import com.selvivan.tour.ui.TourSmallInfoViewModel
import kotlinx.coroutines.launch

internal class MapActivityViewModel(app: Application) : BaseViewModel(app) {

    private val _state = MutableLiveData<TourStateOnMap>()

    val loadingInfo = MutableLiveData(LoadingInfo.notLoading)
    val state: LiveData<TourStateOnMap> = _state
    /**
     * distinctUntilChanged stops observers from firing when a state change leaves this part equal.
     */
    val tourWithPoint: LiveData<TourWithOptionalPoint> = state.map { it.tourWithPoint }.distinctUntilChanged()
    val tour: LiveData<TourWithPoints?> = state.map { it.currentTour }.distinctUntilChanged()
    val myLocationTracked = MutableLiveData<Boolean>()
    val satelliteMapDisplayed = MutableLiveData(false)
    val initialViewPortInfo = MutableLiveData<MapActivity.InitialViewPortInfo>()
    val currentViewPortInfo = MutableLiveData<MapViewPortInfo?>()

    /**
     * A missing point set maps to an empty list, so observers always receive a list rather than
     * null.
     */
    val singleTourPointsOtherTours = state.map { it.tourPointsForMap?.singlePoints ?: emptyList() }.distinctUntilChanged()
    val aggregatedTourPoints = state.map { it.tourPointsForMap?.aggregatedPoints ?: emptyList() }.distinctUntilChanged()

    val tourSmallInfoViewModel = object : TourSmallInfoViewModel() {
        // There is no distinctUntilChanged here, so every state change emits again, even an equal
        // value.
        override val tour: LiveData<Tour?> = state.map { it.currentTour?.tour }

        override val positionInTour: LiveData<Int?> = state.map { it.currentTourPoint?.positionInTour }

        override fun closeCurrentTour() {
            changeState { it.closeSelectedTour() }
        }

        override fun selectPreviousStationInTour() {
            // When there is no current point or no previous point, the chain yields null and the
            // state stays unchanged.
            currentState.pointWithTour?.previousPoint()?.let {
                changeCurrentTourPoint(it.id)
            }
        }

        override fun selectNextStationInTour() {
            currentState.pointWithTour?.nextPoint()?.let {
                changeCurrentTourPoint(it.id)
            }
        }

    }

    val geoCodeResult = MutableLiveData<GeoCodeResult?>(null)

    val isMyLocationTracked: Boolean
        get() = myLocationTracked.value ?: false

    val isSatelliteMapDisplayed: Boolean
        get() = satelliteMapDisplayed.value ?: false

    val currentState: TourStateOnMap
        get() = _state.value ?: TourStateOnMap.empty

    /**
     * It reads and then assigns LiveData.value, so it must run on the main thread. Coroutines
     * launched in viewModelScope satisfy this because they run on the main dispatcher.
     */
    internal fun changeState(change: (TourStateOnMap) -> TourStateOnMap) {
        val oldState = currentState
        val newState = change(oldState)
        _state.value = newState
    }

    fun init(tourId: TourId?, tourPointId: TourPointId?) {
        changeState {
            // loadSync blocks the caller. The points are replaced with sortedPoints so that the
            // point positions follow that order.
            val selectedTour = TourWithPoints.loadSync(tourId)?.let { it.copy(points = it.sortedPoints()) }
            val selectedPoint = selectedTour?.pointWithPositionInTour(tourPointId)
            // geoPointsWithTour is carried over from the previous state, not reloaded.
            TourStateOnMap(selectedTour, selectedPoint, it.geoPointsWithTour)
        }
        // A second, asynchronous load follows, and its result replaces the tour through
        // selectTour.
        loadTour(tourId)
    }

    fun changeCurrentTourPoint(id: TourPointId?) = changeState { state ->
        state.setCurrentTourPoint(id)
    }

    fun changeCurrentTourAndPoint(tourId: TourId?, pointId: TourPointId?) {
        // The same tour id only moves the point, without a reload. When no tour is selected and
        // tourId is null, the ids also match.
        if (currentState.currentTour?.id == tourId) {
            changeCurrentTourPoint(pointId)
        } else {
            changeState { state -> state.setSelectedTourId(tourId, pointId) }
            loadTour(tourId)
        }
    }

    // Only without a selected tour: points for the viewport come from the cache, else from the network.
    fun loadTourPointsForMap() {
        // The lock covers the check and the cache read. A launched network load finishes later,
        // outside the lock. It loads nothing when the held points already contain the viewport, or
        // when the cache misses and no network is available.
        synchronized(this) {
            currentViewPortInfo.value?.let { viewPortInfo ->
                if (currentState.currentTourId == null && currentState.tourPointsForMap?.contains(viewPortInfo) != true) {
                    val loadedFromCache = TourPointsForMap.loadFromCache(viewPortInfo)
                    if (loadedFromCache != null) {
                        changeState { state -> state.setTourPointsForMap(loadedFromCache) }
                    } else {
                        if (isNetworkAvailable()) {
                            viewModelScope.launch {
                                loadingWhile(loadingInfo, {
                                    TourPointsForMap.load(viewPortInfo)
                                }, { tourPointsForMap ->
                                    changeState { state -> state.setTourPointsForMap(tourPointsForMap) }
                                })
                            }
                        }
                    }
                }
            }
        }
    }

    internal fun selectTour(tour: TourWithPoints) = changeState { state ->
        val tourPointId = state.currentTourPointId ?: tour.points.firstOrNull()?.id
        state.setSelectedTour(tourPointId, tour)
    }

    fun reloadCurrentTour() {
        val currentTourId = currentState.currentTourId
        if (currentTourId != null) loadTour(currentTourId)
    }

    private fun loadTour(tourId: TourId?) {
        // A null id starts no load, and the state is left as it is.
        if (tourId != null) {
            viewModelScope.launch {
                loadingWhile(loadingInfo, {
                    TourWithPoints.load(tourId)
                }, { loadedTour ->
                    selectTour(loadedTour)
                })
            }
        }
    }

}
