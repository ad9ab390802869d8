/*
 * Derives the container to show from a parent container, where a copy with the same id posted to
 * CommentsContainer.lastChangedContainer replaces the parent's. Each distinct container starts a
 * fetch through fetchComments.
 */
package com.selvivan.comment.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.liveData
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.comment.Comments
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.http.GMApiAccess

/**
 * The ViewModel for [CommentsOverviewView].
 *
 * @param parentCommentsContainer comments can be attached at several instances. E.g. tours or tour points.
 */
class CommentsOverviewViewModel(
    val apiAccess: GMApiAccess,
    private val parentCommentsContainer: LiveData<out CommentsContainer>
) {

    val loadingInfo = MutableLiveData(LoadingInfo.notLoading)

    val commentsContainer: LiveData<CommentsContainer> =
        parentCommentsContainer.switchMap { container ->
            CommentsContainer.lastChangedContainer.map {
                // With parent id A, a posted container with id B, or null, yields the parent A,
                // while a posted container with id A yields the posted one.
                if (it?.id != container.id) {
                    container
                } else {
                    it
                }
            }
        }

    /**
     * Fetch comments on CommentsContainer change.
     */
    val comments: LiveData<Comments> =
        commentsContainer.distinctUntilChanged().switchMap { commentContainer -> liveData { fetchComments(commentContainer, this@CommentsOverviewViewModel)  } }
}
