/*
 * Shows a dialog where the user gives a reason for having a comment removed, then sends a German
 * report text through ReportCommentViewModel. Callers fill the fragment's arguments with
 * createBundle, and the send handler reads them back to build the text, so the fragment needs that
 * bundle before the user sends. Outcomes come back as LiveData: error fills an inline label, and
 * result shows an alert and closes the dialog only on success.
 */
package com.selvivan.comment.ui

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import com.selvivan.R
import com.selvivan.comment.Comment
import com.selvivan.comment.CommentsContainer
import com.selvivan.common.ui.BaseDialogFragment
import com.selvivan.common.ui.bindToSpinnerDialog
import com.selvivan.databinding.ReportCommentDialogBinding

class ReportCommentDialogFragment :
        BaseDialogFragment<ReportCommentDialogBinding>(ReportCommentDialogBinding::inflate) {
    val model: ReportCommentViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        model.reporting.bindToSpinnerDialog(baseActivity(),
                R.string.report_comment_transferring)

        requireDialog().setTitle(msg(R.string.comments_report))

        binding.cancel.setOnClickListener { requireDialog().dismiss() }
        binding.send.setOnClickListener {
            // Input made only of whitespace counts as blank too. It is reported through
            // model.error, and no report is sent.
            if (binding.reportReason.text.toString().isBlank()) {
                model.error.value = msg(R.string.report_comment_reason_empty)
            } else {
                model.reportComment(createFeedbackMessageText(binding.reportReason.text.toString()))
            }
        }
        model.error.observe(this) {
            if (it != null) {
                binding.error.text = it
            }
            // A null error hides the label and leaves its old text in place, unseen.
            binding.error.isVisible = it != null
        }
        model.result.observe(this) {
            // Null means no outcome yet. False shows the failure alert but keeps the dialog open.
            if (it != null) {
                if (it) {
                    alert(msg(R.string.report_comment_success))
                    dismiss()
                } else {
                    alert(msg(R.string.report_comment_failure))
                }
            }
        }

    }

    /**
     * requireArguments throws if the fragment has no arguments. The comment text is asserted
     * non-null with !!, while a missing author, title or tour id is printed as null.
     */
    private fun createFeedbackMessageText(reason: String): String {
        val bundle = requireArguments()

        val tourPointId = bundle.getString(TOUR_POINT_ID)
        // The presence of a tour point id sets the labels. With one, the text says Station and
        // adds a Stations-ID line. Without one, it says Tour and leaves that line out.
        return "Ein Kommentar von ${bundle.getString(COMMENT_AUTHOR)} " +
                "soll gelöscht werden:\n\n" +
                "${bundle.getString(COMMENT_TEXT)!!}\n\n" +
                (if (tourPointId == null) "Tour: " else "Station: ") +
                "${bundle.getString(PARENT_TITLE)}" +
                "\nTour-ID: ${bundle.getString(TOUR_ID)}" +
                (if (tourPointId != null)
                    "\nStations-ID: ${bundle.getString(TOUR_POINT_ID)}"
                else "") +
                        "\n\nGrund:\n$reason"
    }

    companion object {
        private const val COMMENT_AUTHOR = "commentAuthor"
        private const val COMMENT_ID = "commentId"
        private const val COMMENT_TEXT = "commentText"
        private const val TOUR_ID = "tourId"
        private const val PARENT_TITLE = "parentTitle"
        private const val TOUR_POINT_ID = "tourPointId"
        fun createBundle(
                comment: Comment,
                container: CommentsContainer,
                context: Context
        ): Bundle {
            return Bundle().apply {
                putString(COMMENT_ID, comment.id.toString())
                putString(COMMENT_TEXT, comment.text)
                putString(COMMENT_AUTHOR, comment.usernameText(context))
                putString(TOUR_ID, container.tourIdForComment.value)
                putString(PARENT_TITLE, container.title)
                // TOUR_POINT_ID is written only for comments on a point, and that is how
                // createFeedbackMessageText tells the two cases apart.
                container.tourPointIdForComment?.let {
                    putString(TOUR_POINT_ID, it.value)
                }
            }
        }
    }
}
