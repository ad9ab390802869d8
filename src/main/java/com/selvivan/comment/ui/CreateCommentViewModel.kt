/*
 * Holds the comment-creation screen's state as LiveData and runs tour loading and comment saving
 * in viewModelScope. The tour and the optional point id feed container, which picks where a
 * comment belongs. saveComment reads container's current value, so the tour and point id must be
 * set first. Progress for the two jobs goes to separate LoadingInfo holders.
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
import com.selvivan.common.ui.BaseViewModel
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.common.ui.loadingWhile
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.launch

class CreateCommentViewModel(app: Application) : BaseViewModel(app) {
    val loading = MutableLiveData<LoadingInfo>()
    val creatingComment = MutableLiveData<LoadingInfo>()
    val createdComment = MutableLiveData<Comment>()
    /**
     * termsAccepted starts at false, while the other fields start with no value at all.
     */
    val termsAccepted = MutableLiveData(false)
    val tourPointId = MutableLiveData<TourPointId?>()
    val tour = MutableLiveData<TourWithPoints>()

    // Comments belong to the selected point, or to the tour itself when no point is selected
    val container: LiveData<CommentsContainer> = tourPointId.switchMap { id -> tour.map { t -> if (id == null) t.tour else t.point(id)!! } }

    fun loadTour(id: TourId) {
        viewModelScope.launch {
            loadingWhile(loading, { loadTourWork(id) }, { loadTourFailure(it) })
        }
    }

    fun saveComment(text: String, position: Int?, username: String?) {
        viewModelScope.launch {
            // If container has no value yet, the launched coroutine ends without saving and
            // without touching creatingComment. This happens when the tour or point id is unset or
            // nothing observes container.
            container.value?.let { value ->
                loadingWhile(
                    creatingComment,
                    { saveCommentWork(value, text, position, username) },
                    { saveCommentFailure(it) }
                )
            }
        }
    }
}
