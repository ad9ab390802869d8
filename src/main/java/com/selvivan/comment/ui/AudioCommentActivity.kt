/*
 * Shows one audio comment of a tour point. The launching intent carries tour, point and optional
 * comment IDs, which go into a retained view model that loads the tour and derives the point and
 * comment from it. The activity observes those derived values to set the header subtitle and fill
 * the username, time, position and text views, with a full-screen spinner while loading. The extra
 * keys written in createIntent are the ones extractParametersAndLoad reads back, so the two must
 * stay in step.
 */
package com.selvivan.comment.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentId
import com.selvivan.common.DateUtil
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.databinding.AudioCommentBinding
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId

class AudioCommentActivity : BaseActivity() {
    private lateinit var binding: AudioCommentBinding
    private val model by viewModels<AudioCommentActivityViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(AudioCommentBinding::inflate)

        // Before the comment has loaded its value is null, so a click does nothing.
        binding.username.setOnClickListener { model.comment.value?.showAuthorDetails(this, this) }

        model.tourPoint.observe(this) { headerView?.setSubtitle(it?.title) }
        // A null comment, when no comment ID was given or none matched, leaves the views as
        // inflated.
        model.comment.observe(this) { if (it != null) initWithComment(it) }
        model.loadingInfo.bindToFullScreenSpinner(this)

        // A retained view model already holds the IDs and tour after a configuration change, so
        // they are set and loaded only when it has no tour yet, as on first creation or after the
        // app's process was ended.
        if (model.tour.value == null)
            extractParametersAndLoad()
    }

    private fun initWithComment(comment: Comment) {
        with(binding) {
            username.text = comment.usernameText(this@AudioCommentActivity)
            created.text = DateUtil.formatWithTime(comment.created)
            position.text = comment.positionFormatted
            text.text = comment.text
        }
    }

    private fun extractParametersAndLoad() =
        with(model) {
            // The tour point and tour IDs are required extras, while the comment ID may be absent.
            tourPointId.value = TourPointId(intentParameters.getString(TOUR_POINT_ID_PARAM)!!)
            commentId.value = intentParameters.getString(COMMENT_ID_PARAM)?.let { CommentId(it) }

            // The IDs are set before the tour loads, so the point and comment resolve as soon as
            // the tour arrives.
            loadTour(TourId(intentParameters.getString(TOUR_ID_PARAM)!!))
        }

    companion object {
        private const val TOUR_ID_PARAM = "tourId"
        private const val TOUR_POINT_ID_PARAM = "tourPointId"
        private const val COMMENT_ID_PARAM = "commentId"

        fun show(context: Context, tourId: TourId, tourPointId: TourPointId, commentId: CommentId?) =
            context.startActivity(createIntent(context, tourId, tourPointId, commentId))

        fun createIntent(context: Context, tourId: TourId, tourPointId: TourPointId, commentId: CommentId?) =
            Intent(context, AudioCommentActivity::class.java).apply {
                putExtra(TOUR_ID_PARAM, tourId.toString())
                putExtra(TOUR_POINT_ID_PARAM, tourPointId.toString())
                // Without this extra, getString returns null and the view model's comment ID is
                // set to null.
                if (commentId != null)
                    putExtra(COMMENT_ID_PARAM, commentId.value)
                // This flag lets show start the activity from a context that is not an activity.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
    }
}
