/*
 * Shows a compact comments section for one container: a title with the comment count, a spinner
 * and an error line while loading, the loaded comments as stacked views, and links to the full
 * list and to the create screen. setViewModel must be called before any link is clicked, because
 * the container getter reads the lateinit model. After that, the view only reacts to the model's
 * LiveData.
 */
package com.selvivan.comment.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.map
import com.selvivan.R
import com.selvivan.comment.Comment
import com.selvivan.comment.Comments
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.DrawableUtil
import com.selvivan.common.ui.BaseRelativeLayout
import com.selvivan.databinding.CommentsOverviewBinding
import org.apache.commons.lang.StringUtils

/**
 * The view for [CommentView], e.g. the title, create comment, show all comments.
 * You have to call [setViewModel] as next statement.
 */
class CommentsOverviewView(context: Context, attrs: AttributeSet) :
    BaseRelativeLayout(context, attrs) {

    val binding = CommentsOverviewBinding.inflate(inflater, this)
    lateinit var model: CommentsOverviewViewModel

    /**
     * Null until the model's container LiveData holds a value, and then every click listener below
     * does nothing.
     */
    val container: CommentsContainer?
        get() = model.commentsContainer.value

    init {
        DrawableUtil.tintLeftIcon(
            resources,
            binding.title,
            R.drawable.ic_comment_white_18dp,
            R.color.lighter_text
        )
        binding.title.setOnClickListener { container?.let { CommentsActivity.show(context, it) } }
        binding.createComment.setOnClickListener { container?.let { CreateCommentActivity.show(context, it) } }
        // Both the title and this link open the full list, and a click with no container yet is
        // ignored.
        binding.showAll.setOnClickListener { container?.let { CommentsActivity.show(context, it) } }
    }

    /**
     * Set the given model. Register callbacks and load the corresponding comments.
     */
    fun setViewModel(
        viewModel: CommentsOverviewViewModel,
        lifecycleOwner: LifecycleOwner
    ) {
        this.model = viewModel

        // The link shows only when the count is above NUMBER_OF_COMMENTS_FOR_OVERVIEW, so with
        // that constant at n, a count of n hides it and n + 1 shows it.
        viewModel.commentsContainer.map { it.numberOfComments }
            .observe(lifecycleOwner) { numberOfComments ->
                setTitle(numberOfComments)
                binding.showAll.visibility =
                    if (numberOfComments > Comments.NUMBER_OF_COMMENTS_FOR_OVERVIEW)
                        View.VISIBLE else View.GONE
            }

        viewModel.loadingInfo.observe(lifecycleOwner) {
            // The two are set separately, so both show when loading is true and errorText is set.
            binding.spinner.visibility = if (it.loading) View.VISIBLE else View.GONE
            binding.commentsLoadingError.visibility = if (it.errorText != null) View.VISIBLE else View.GONE
        }

        viewModel.comments.observe(lifecycleOwner) { addCommentsToContainer(it) }
    }

    private fun setTitle(numberOfComments: Int) {
        // A count of 0 gives the capitalized no-comments text, and 4 gives the capitalized
        // comments text followed by " (4)".
        val text: String =
            if (numberOfComments == 0) {
                StringUtils.capitalize(msg(R.string.comments_no_comments))
            } else {
                StringUtils.capitalize(msg(R.string.comments_comments)) + " (" + numberOfComments + ")"
            }
        binding.title.text = text
    }

    /**
     * Publishes the container whose comment was deleted so that observers reload it.
     */
    private fun commentDeleted(comment: Comment, container: CommentsContainer) {
        // The model's container LiveData swaps in this container when its id matches, which leads
        // to a refetch of the comments.
        CommentsContainer.lastChangedContainer.postValue(container)
    }

    private fun addCommentsToContainer(comments: Comments) {
        val commentsContainer = binding.commentsContainer
        // Clearing first stops repeated emissions from stacking duplicate views.
        commentsContainer.removeAllViews()

        if (comments.comments.isEmpty()) {
            commentsContainer.visibility = View.GONE

        } else {
            commentsContainer.visibility = View.VISIBLE
            val layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // One params object, with a 3 dp top margin in whole pixels, is passed for every
            // child.
            layoutParams.topMargin = dipToFullPixels(3)

            // With no container, the list stays visible but empty.
            container?.let { container ->
                for (comment in comments.comments) {
                    val commentView = CommentView(context)
                    // Each child gets the container and commentDeleted as its callback.
                    commentView.setComment(comment, container, ::commentDeleted)
                    commentView.setBackgroundResource(R.color.light_text)
                    commentsContainer.addView(commentView, layoutParams)
                }
            }
        }
    }
}
