package com.selvivan.comment.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.ui.BaseActivity
import com.selvivan.common.ui.bindToFullScreenSpinner
import com.selvivan.databinding.CommentListBinding
import com.selvivan.tour.TourId
import com.selvivan.tour.TourPointId

/**
 * An activity to show all comments of a tour or tour point.
 *
 *
 * Start the activity with the static show method.
 */
class CommentsActivity : BaseActivity() {

    private val model: CommentListViewModel by viewModels()
    private lateinit var binding: CommentListBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = setContentViewFromBinding(CommentListBinding::inflate)

        // headerView may be null, in which case no subtitle is set.
        model.commentsContainer.observe(this) { headerView?.subtitle = it.title }
        model.tourLoading.bindToFullScreenSpinner(this)

        // The ViewModel keeps tourPointId and the loaded tour across a configuration change, so
        // loading again is skipped; a new one, as after the app's process was ended, loads.
        if (model.tour.value == null) {
            // Throws if the activity was started without this extra; show always sets it.
            val tourId = TourId(intentParameters.getString(TOUR_ID_PARAM)!!)
            model.tourPointId.value = intentParameters.getString(TOUR_POINT_ID_PARAM)?.let {
                TourPointId(
                    it
                )
            }

            model.loadTour(tourId)
        }
    }

    companion object {
        /** bundle key */
        private const val TOUR_ID_PARAM = "tourId"

        /** bundle key */
        private const val TOUR_POINT_ID_PARAM = "tourPointId"

        /**
         * Start the CommentsActivity
         */
        fun show(context: Context, container: CommentsContainer) {
            val intent = Intent(context, CommentsActivity::class.java)
            // Stored as a string; onCreate wraps it back with TourId.
            intent.putExtra(TOUR_ID_PARAM, container.tourIdForComment.toString())

            // Left out for comments on the whole tour; onCreate then sets tourPointId to null.
            container.tourPointIdForComment?.let {
                intent.putExtra(TOUR_POINT_ID_PARAM, it.value)
            }

            context.startActivity(intent)
        }
    }
}
