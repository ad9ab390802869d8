/*
 * Autoplay bar that mirrors shared state from AutoPlayService and FinishedTourPointsStore through
 * LiveData observers registered once in init. The observers decide what is shown. The click
 * handlers open details for the current station, write back to that same LiveData, or stop
 * autoplay after the user confirms.
 */
package com.selvivan.common.ui

import android.app.AlertDialog
import android.content.Context
import android.util.AttributeSet
import androidx.lifecycle.LifecycleOwner

import com.selvivan.R
import com.selvivan.autoplay.AutoPlayService
import com.selvivan.databinding.AutoplayViewBinding
import com.selvivan.tour.FinishedTourPointsStore
import com.selvivan.tour.ui.details.TourPointDetailsActivity

class AutoPlayView(context: Context, attrs: AttributeSet) : BaseRelativeLayout(context, attrs) {

    /**
     * The binding exists before init runs, since property initializers execute in declaration
     * order.
     */
    val binding = AutoplayViewBinding.inflate(inflater, this)

    init {
        binding.apply {
            // Every observer below is tied to the hosting activity's lifecycle.
            val lifecycleOwner: LifecycleOwner = activity()

            // The whole bar is shown only while a tour id is set; null hides it.
            AutoPlayService.currentTourId.observe(lifecycleOwner) { tourId ->
                visibility = visibility(tourId != null)
            }

            AutoPlayService.currentStatus.observe(lifecycleOwner) {
                // A null status blanks the text rather than leaving the previous message in place.
                autoplayText.text = it?.text ?: ""
            }

            FinishedTourPointsStore.showLinearModeLeftNotification.observe(lifecycleOwner) {
                returnDetectedHintContainer.visibility = visibility(it)
            }

            setOnClickListener {
                // Tapping does nothing when there is no status or the status carries no station.
                AutoPlayService.currentStatus.value?.station?.let {
                    context.startActivity(TourPointDetailsActivity.createIntentForMapOrDetails(
                            context, it.tourWithPoints, it.point
                    ))
                }
            }

            hideReturnDetectedHintButton.setOnClickListener {
                // Writing false is picked up by the hint observer above, which then hides the hint
                // container.
                FinishedTourPointsStore.showLinearModeLeftNotification.postValue(false)
            }

            close.setOnClickListener {
                AlertDialog.Builder(context)
                        .setMessage(msg(R.string.autoplay_stop_really))
                        .setPositiveButton(msg(R.string.autoplay_stop)) { dialog, _ ->
                            dialog.cancel()
                            AutoPlayService.stopAutoPlay()
                        }
                        .setNegativeButton(msg(R.string.common_cancel)) { dialog, _ -> dialog.cancel() }
                        .create()
                        .show()
            }
        }
    }
}
