/*
 * Fetches the first NUMBER_OF_COMMENTS_FOR_OVERVIEW comments of a container and emits them with
 * the total count into a liveData block, reporting progress and errors through the model's
 * loadingInfo.
 */
package com.selvivan.comment.ui

import androidx.lifecycle.LiveDataScope
import com.selvivan.comment.Comments
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.ui.LoadingInfo
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess

suspend fun LiveDataScope<Comments>.fetchComments(container: CommentsContainer, model: CommentsOverviewViewModel) {
    model.loadingInfo.value = LoadingInfo.loadingNoText
    // On failure nothing is emitted, so the LiveData keeps its last value.
    when (val result = model.apiAccess.getComments(container.id, 0, Comments.NUMBER_OF_COMMENTS_FOR_OVERVIEW)) {
        is ApiCallSuccess -> {
            model.loadingInfo.value = LoadingInfo.notLoading
            emit(Comments(result.value.items, result.value.totalCount))
        }
        is ApiCallFailure -> model.loadingInfo.value = LoadingInfo.error(result.errorAsString)
    }
}
