/*
 * Backs a paged comment list. Once the tour is loaded and a point ID set, commentsContainer picks
 * either that point or the whole tour. The base class pages comments from that container through
 * loadPage, and loadTour fetches the tour while tourLoading tracks it.
 */
package com.selvivan.comment.ui

import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.ui.BaseListLoadingViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.loadingWhile
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.launch

class CommentListViewModel(app: Application) : BaseListLoadingViewModel<Comment>(app) {
    val tourPointId = MutableLiveData<TourPointId>()
    val tour = MutableLiveData<TourWithPoints>()
    val tourLoading = MutableLiveData(LoadingInfo.notLoading)

    // Comments of the selected point, or of the whole tour when the point is not found
    val commentsContainer: LiveData<CommentsContainer> =
        tour.switchMap { tour -> tourPointId.map { tour.point(it) ?: tour.tour } }

    /**
     * Number of comments requested per loadPage call.
     */
    override val pageSize = 20

    override val listDataDependencies: LiveData<*> = commentsContainer

    /**
     * Requires commentsContainer to have a value, which needs both a loaded tour and a set point
     * ID. Only the items of each response are kept.
     */
    override suspend fun loadPage(from: Int) =
        apiAccess.getComments(commentsContainer.value!!.id, from, pageSize).map { it.items }

    fun loadTour(id: TourId) {
        // viewModelScope runs on the main thread by default, so tour can be set directly.
        viewModelScope.launch {
            loadingWhile(tourLoading, { apiAccess.getTour(id) }) { tour.value = it }
        }
    }
}
