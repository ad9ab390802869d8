/*
 * Work functions for CreateCommentViewModel that load a tour by id and send a new comment. Their
 * handlers store the loaded tour in tour and the stored comment in createdComment.
 * CreateCommentActivity observes createdComment to update the count and close.
 */
package com.selvivan.comment.ui

import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.http.ApiCallResult
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints


internal suspend fun loadTourWork(id: TourId): ApiCallResult<TourWithPoints> = TourWithPoints.load(id)

/** Called by loadingWhile when the tour has loaded. */
internal fun CreateCommentViewModel.loadTourFailure(tourWithPoints: TourWithPoints) {
    tour.value = tourWithPoints
}

internal suspend fun CreateCommentViewModel.saveCommentWork(
    container: CommentsContainer,
    text: String,
    position: Int?,
    username: String?
): ApiCallResult<Comment> = apiAccess.createComment(container, text, position, username)

/** Called by loadingWhile when the server has stored the comment. */
internal fun CreateCommentViewModel.saveCommentFailure(comment: Comment) {
    createdComment.value = comment
}
