/*
 * Shows the paged comments of the container held in an activity-scoped view model, with one
 * CommentView per row. Deleting a row pushes the changed container to lastChangedContainer and
 * reloads the list.
 */
package com.selvivan.comment.ui

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.selvivan.R
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.ui.BasePagedListFragment

class CommentListFragment : BasePagedListFragment<Comment, CommentView>() {

    /**
     * Activity-scoped, so other fragments of the same activity get this same instance.
     */
    override val model: CommentListViewModel by activityViewModels()

    /**
     * Reads nothing from the arguments; the container comes from the model.
     */
    override fun extractParameters(args: Bundle?) {}

    override fun createItemView() = CommentView(baseContext()).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /** A deletion reloads the list and, through lastChangedContainer, the overview beneath. */
    override fun setItemInView(itemView: CommentView, item: Comment, itemBefore: Comment?, itemAfter: Comment?) {
        // Rows stay unbound until the container is known.
        model.commentsContainer.value?.let { container ->
            itemView.setComment(item, container) { _, changed ->
                CommentsContainer.lastChangedContainer.value = changed
                model.reload()
            }
        }
    }

    override fun emptyMessageText() = MutableLiveData(msg(R.string.comments_no_comments))
}
