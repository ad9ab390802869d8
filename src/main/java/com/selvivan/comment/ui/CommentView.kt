/*
 * Shows one comment row with name, time, optional audio position and text, plus buttons to delete
 * or report the comment. Deleting calls the server, lowers the container's count and hands the
 * comment and the resulting container to onDeleted. Reporting opens a dialog built from the
 * comment and the container.
 */
package com.selvivan.comment.ui

import android.content.Context
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.DateUtil
import com.selvivan.common.ui.BaseRelativeLayout
import com.selvivan.databinding.CommentViewBinding
import com.selvivan.http.ApiCallFailure
import com.selvivan.http.ApiCallSuccess
import kotlinx.coroutines.launch

class CommentView(context: Context) : BaseRelativeLayout(context) {

    private val binding = CommentViewBinding.inflate(inflater, this)

    /** Its author may delete a comment; onDeleted then gets the container with the count lowered. */
    fun setComment(comment: Comment, container: CommentsContainer, onDeleted: (Comment, CommentsContainer) -> Unit) {
        binding.username.text = comment.usernameText(context)
        binding.username.setOnClickListener { comment.showAuthorDetails(context, activity()) }
        binding.created.text = DateUtil.formatWithTime(comment.created)
        binding.position.isVisible = comment.positionInAudioFile != null
        binding.position.text = comment.positionFormatted
        binding.text.text = comment.text
        // The button shows only when the comment's author id equals the logged-in user's id; a
        // comment without an author never shows it.
        binding.delete.isVisible = comment.authorId != null && comment.authorId == loginData.userId
        binding.delete.setOnClickListener {
            // Runs in the activity's lifecycle scope, so the call is cancelled if the activity is
            // destroyed.
            activity().lifecycleScope.launch {
                // Falls back to the unchanged container, so onDeleted always receives one.
                when (val result = apiAccess.deleteComment(comment.id)) {
                    is ApiCallSuccess -> onDeleted(comment, container.incrementNumberOfComments(-1, comment, context) ?: container)
                    is ApiCallFailure -> showToast(result.errorAsString)
                }
            }
        }
        binding.report.setOnClickListener {
            val dialog = ReportCommentDialogFragment()
            dialog.arguments = ReportCommentDialogFragment.createBundle(comment, container, context)
            dialog.show(activity().supportFragmentManager, "reportComment")
        }
    }
}
