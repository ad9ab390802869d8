/*
 * Holds the state of the audio comment screen. The caller sets tourPointId and commentId and calls
 * loadTour, and the fetched tour then flows through switchMap chains to the selected point and its
 * matching audio comment. loadingInfo tracks the fetch for the spinner.
 */
package com.selvivan.comment.ui

import android.app.Application
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.selvivan.comment.CommentId
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.loadingWhile
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AudioCommentActivityViewModel(app: Application) : BaseViewModel(app) {
    val loadingInfo = MutableLiveData(LoadingInfo.notLoading)

    val tour = MutableLiveData<TourWithPoints>()
    val tourPointId = MutableLiveData<TourPointId>()
    val commentId = MutableLiveData<CommentId>()
    /**
     * Emits only once both tour and point ID are set, and yields null if the tour has no such
     * point.
     */
    val tourPoint = tour.switchMap { tour -> tourPointId.map { tour.point(it) } }
    /**
     * Null when the point is missing or no audio comment has the ID. With duplicate IDs the first
     * match wins.
     */
    val comment = tourPoint.switchMap { point -> commentId.map { id -> point?.audioComments?.firstOrNull { it.id == id } } }

    fun loadTour(tourId: TourId) {
        // Runs on the main thread, where LiveData values may be assigned directly.
        viewModelScope.launch(Dispatchers.Main) {
            loadingWhile(loadingInfo, { apiAccess.getTour(tourId) }) { tour.value = it }
        }
    }
}
