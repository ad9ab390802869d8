/*
 * Describes what a comment belongs to: the tour, plus a point when tourPointIdForComment is
 * non-null.
 */
package com.selvivan.comment

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.selvivan.common.Id
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId

interface CommentsContainer {
    val id: Id
    val title: String
    val numberOfComments: Int
    /**
     * When this is null, CreateCommentActivity hides the audio position field.
     */
    val audioFileLengthInSeconds: Int?
    val tourIdForComment: TourId
    val tourPointIdForComment: TourPointId?
    val parentType: String

    /**
     * Changes the comment count by number in the cached tour; returns the changed container,
     * or null when the tour is not cached.
     */
    suspend fun incrementNumberOfComments(number: Int, comment: Comment?, context: Context?): CommentsContainer?

    companion object {
        // Receives the changed container after each create or delete in this package; starts as
        // null.
        val lastChangedContainer = MutableLiveData<CommentsContainer?>(null)
    }
}
