package com.selvivan.comment.ui

import android.content.Context
import androidx.core.view.isVisible
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.DateUtil
import com.selvivan.common.ui.BaseRelativeLayout
import com.selvivan.databinding.CommentViewBinding

class CommentView(context: Context) : BaseRelativeLayout(context) {

    private val binding = CommentViewBinding.inflate(inflater, this)

    /** onDeleted is for a removal of the comment; the server offers no deletion, so it is not called from here. */
    fun setComment(comment: Comment, container: CommentsContainer, onDeleted: (Comment, CommentsContainer) -> Unit) {
        binding.username.text = comment.usernameText(context)
        binding.username.setOnClickListener { comment.showAuthorDetails(context, activity()) }
        binding.created.text = DateUtil.formatWithTime(comment.created)
        binding.position.isVisible = comment.positionInAudioFile != null
        binding.position.text = comment.positionFormatted
        binding.text.text = comment.text
        binding.report.setOnClickListener {
            val dialog = ReportCommentDialogFragment()
            dialog.arguments = ReportCommentDialogFragment.createBundle(comment, container, context)
            dialog.show(activity().supportFragmentManager, "reportComment")
        }
    }
}
