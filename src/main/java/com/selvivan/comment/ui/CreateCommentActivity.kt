/*
 * Form for writing a comment on a tour, or on a tour point, given by id in the intent. It loads
 * the tour through the view model and hides the audio position field when the container has no
 * audio length. Sending is enabled only when the terms are accepted and no save is running. Once
 * the server stores the comment, the container's count is raised and published to
 * lastChangedContainer, and the activity finishes.
 */
package com.selvivan.comment.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.databinding.CreateCommentActivityBinding
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId
import kotlinx.coroutines.launch

class CreateCommentActivity : BaseActivity() {

    private val model: CreateCommentViewModel by viewModels()
    private lateinit var binding: CreateCommentActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(CreateCommentActivityBinding::inflate)

        model.loading.bindToFullScreenSpinner(this)
        // A failed save keeps the form, so the comment can be sent again.
        model.creatingComment.observe(this) {
            // Both observers compute the same condition, so whichever value changes last sets the
            // button correctly.
            binding.send.isEnabled = !it.loading && model.termsAccepted.value == true
            it.errorText?.let { error -> alert(error) }
        }
        model.container.observe(this) {
            headerView?.subtitle = it.title
            binding.positionLabel.isVisible = it.audioFileLengthInSeconds != null
            binding.position.isVisible = it.audioFileLengthInSeconds != null
        }
        model.termsAccepted.observe(this) { binding.send.isEnabled = it && model.creatingComment.value?.loading != true }
        binding.terms.setOnCheckedChangeListener { _, checked -> model.termsAccepted.value = checked }
        binding.send.setOnClickListener { send() }
        model.createdComment.observe(this) { comment ->
            val container = model.container.value ?: return@observe
            // A coroutine is needed because incrementNumberOfComments suspends; finish waits for
            // it.
            lifecycleScope.launch {
                CommentsContainer.lastChangedContainer.value =
                    container.incrementNumberOfComments(1, comment, this@CreateCommentActivity) ?: container
                finish()
            }
        }

        // The view model survives rotation, so a tour that is already loaded is not fetched again.
        if (model.tour.value == null) {
            model.tourPointId.value = intentParameters.getString(TOUR_POINT_ID_PARAM)?.let { TourPointId(it) }
            // The tour id extra is required; without it this line throws.
            model.loadTour(TourId(intentParameters.getString(TOUR_ID_PARAM)!!))
        }
    }

    private fun send() {
        // A blank name becomes null.
        val username = binding.username.text.toString().trim().ifEmpty { null }
        // "m:ss" or plain seconds
        val position = if (binding.position.isVisible)
            // "2:05" splits into 2 and 5 and folds to 2*60+5 = 125 seconds, while "90" stays 90.
            // Parts that are not numbers are dropped, and an empty result means no position.
            binding.position.text.split(":").mapNotNull { it.trim().toIntOrNull() }
                .takeIf { it.isNotEmpty() }?.fold(0) { seconds, part -> seconds * 60 + part }
        else null
        model.saveComment(binding.text.text.toString(), position, username)
    }

    companion object {
        private const val TOUR_ID_PARAM = "tourId"
        private const val TOUR_POINT_ID_PARAM = "tourPointId"

        fun show(context: Context, container: CommentsContainer) {
            val intent = Intent(context, CreateCommentActivity::class.java)
            intent.putExtra(TOUR_ID_PARAM, container.tourIdForComment.value)
            // Left out for comments on the tour itself.
            container.tourPointIdForComment?.let { intent.putExtra(TOUR_POINT_ID_PARAM, it.value) }
            context.startActivity(intent)
        }
    }
}
