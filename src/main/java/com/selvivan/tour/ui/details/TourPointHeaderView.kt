/*
 * Shows the header for one tour point: its title, a play button labelled with the audio length, an
 * optional image and, for points not yet bought, a price box that opens the purchase screen.
 * Callers must call init with a LiveData of the point. One observer rebuilds text, visibility and
 * click handlers whenever the point changes. A second observer merges the player's state with the
 * point and swaps the play/pause icon and the stop button. Clicks go through companion helpers
 * that either open the details screen or toggle playback through the audio service.
 */
package com.selvivan.tour.ui.details

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.audioplayer.AudioPlayerService
import com.selvivan.audioplayer.PlayingState
import com.selvivan.common.DrawableUtil
import com.selvivan.common.ui.BaseLinearLayout
import com.selvivan.databinding.TourpointHeaderBinding
import com.selvivan.purchase.ui.PurchaseActivity
import com.selvivan.resource.AudioResource
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.PointWithTour

class TourPointHeaderView(context: Context, attrs: AttributeSet) : BaseLinearLayout(context, attrs) {

    /**
     * Inflated with this view as parent during construction, so every child view exists before
     * init is called.
     */
    private val binding = TourpointHeaderBinding.inflate(inflater, this)

    init {
        binding.stopButton.setImageDrawable(DrawableUtil.createStateDrawable(resources, R.drawable.baseline_stop_white_36))
        // The stop button is not tied to the shown point. The safe call makes a tap do nothing
        // while no controller exists.
        binding.stopButton.setOnClickListener {
            AudioPlayerService.controller?.stop()
        }
    }

    /**
     * Each call adds new observers, so it is meant to be called once per view.
     */
    fun init(pointWithTour: LiveData<PointWithTour?>, lifecycleOwner: LifecycleOwner,
             registerTitleClickListener: Boolean = false,
             maxLines: Int = 4, showImage: Boolean = false, smallText: Boolean = false) {
        // Null emissions are ignored, so the view keeps showing the last non-null point.
        pointWithTour.observe(lifecycleOwner) { pointWithTour ->
            if (pointWithTour != null) {
                setPointWithTour(pointWithTour, maxLines, showImage, smallText, registerTitleClickListener)
            }
        }
        binding.infoButton.visibility = visibility(showImage)

        if (registerTitleClickListener) {
            // Both listeners read the LiveData's value at click time rather than a captured point,
            // so they follow later updates.
            binding.titleContainer.setOnClickListener { showPointDetails(pointWithTour, this, it) }
            binding.infoButton.setOnClickListener     { showPointDetails(pointWithTour, this, it) }
        }

        // switchMap re-subscribes to the point LiveData on every player state change.
        // distinctUntilChanged then skips a point/state pair equal to the previous one, so the
        // icons are not rebuilt for repeated states.
        AudioPlayerService.stateLiveData.switchMap { state ->
            pointWithTour.map { pointWithTour ->
                pointWithTour?.let { it.point to state.playingStateForPoint(it.point) }
            }
        }.distinctUntilChanged().observe(lifecycleOwner) { pair ->
            if (pair != null) {
                setCurrentlyPlaying(pair.second, pair.first)
            }
        }
    }

    /**
     * Play visibility, price box and listeners are reset first. Otherwise a point rebound after an
     * unbought one would keep its price box or hidden button.
     */
    private fun setPointWithTour(pointWithTour: PointWithTour, maxLines: Int, showImage: Boolean,
                                 smallText: Boolean, registerTitleClickListener: Boolean) {
        val point = pointWithTour.point
        binding.title.text = point.title
        binding.title.maxLines = maxLines
        binding.title.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (smallText) SMALL_TEXT_SIZE else BIG_TEXT_SIZE)
        binding.playButton.isVisible = true
        binding.priceContainer.isVisible = false
        if (point.audioFile() != null) {
            // If the length is unknown, the button keeps whatever text it had before.
            point.audioFileLengthInSeconds?.let {
                binding.playButton.text = AudioResource.formatAsMinutes(it)
            }
            binding.playButton.setOnClickListener {
                togglePlaying(this, pointWithTour)
            }
        } else {
            // With no full audio file, the button defaults to "0:00" with no listener. Only an
            // unbought priced point changes that below.
            binding.playButton.text = "0:00"
            binding.playButton.setOnClickListener(null)
            val fullPrice = point.fullPrice
            // Not yet bought: offer the preview (if any) and the price of the tour
            if (fullPrice != null && !point.paidByUser) {
                // With no preview, the button is hidden. With a preview, it plays the preview and
                // is labelled "0:30".
                if (point.audioData.audioPreview == null) {
                    binding.playButton.isVisible = false
                } else {
                    binding.playButton.setOnClickListener {
                        togglePlaying(this, pointWithTour)
                    }
                    binding.playButton.text = "0:30"
                }

                val price = pointWithTour.tour.fullPrice!!
                binding.priceContainer.isVisible = true
                // Spoken label: the buy phrase, then the amount without symbol, then the currency
                // name, for screen readers.
                binding.priceContainer.contentDescription = msg(R.string.common_buy_for) + " " + price.format(withCurrency = false) + " " + price.currencyName()
                binding.price.text = price.format(true)
                binding.priceLength.text = (point.audioFileLengthInMinutes() ?: "0:00") + " min"

                binding.priceContainer.setOnClickListener {
                    PurchaseActivity.show(context, point.tourId, pointWithTour.tour.language)
                }
            }
        }
        if (showImage) {
            binding.image.setImage(point.photo.quadraticMiddle, point.tourId, false)
        } else {
            binding.image.removeImage(View.GONE)
        }
        // When init already made the title open details, it is left alone. Otherwise the title
        // toggles playback if a preview or audio file exists.
        if (!registerTitleClickListener) {
            if (point.previewOrAudioFile() != null) {
                binding.titleContainer.setOnClickListener { togglePlaying(this, pointWithTour) }
            } else {
                binding.titleContainer.setOnClickListener(null)
            }
        }
    }

    private fun setCurrentlyPlaying(state: PlayingState, point: FullTourPoint) {
        if (point.hasAudio()) {
            // The negative padding pulls the top icon 5 dip closer to the label.
            binding.playButton.compoundDrawablePadding = dipToFullPixels(-5)
            val drawable = DrawableUtil.createStateDrawable(resources,
                    if (state.playingOrBuffering) R.drawable.ic_pause_white_36dp
                    else R.drawable.ic_play_arrow_white_36dp)
            binding.playButton.setCompoundDrawables(null, drawable, null, null)
            // The stop button appears only while the player reports an active state.
            binding.stopButton.isVisible = state.active
        } else {
            binding.stopButton.isVisible = false
            binding.playButton.compoundDrawablePadding = 0
            // Points without audio get a muted icon at its intrinsic size instead of a play/pause
            // drawable.
            binding.playButton.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_volume_off_dark_32, 0, 0)
        }
        binding.playButton.contentDescription = contentDescriptionForPlayButton(state.playingOrBuffering, point)
    }

    /**
     * Checks in order: playing gives pause; no file and no preview gives "no audio"; a preview
     * only gives the preview text; otherwise the play text includes the spoken length.
     */
    private fun contentDescriptionForPlayButton(playing: Boolean, point: FullTourPoint) : String {
        return if (playing) {
            msg(R.string.common_pause_playing)
        } else {
            val audioData = point.audioData
            val audioFile = audioData.audioFile
            if (audioFile == null) {
                if (audioData.audioPreview == null) {
                    msg(R.string.guide_no_audio)
                } else {
                    msg(R.string.stationdetails_playPreview)
                }
            } else {
                msg(R.string.stationdetails_playAudio, AudioResource.audioLengthForTalkBack(audioFile.lengthInSeconds, resources))
            }
        }
    }

    companion object {

        /**
         * The view argument is not used. A null current value makes the tap do nothing.
         */
        private fun showPointDetails(pointWithTour: LiveData<PointWithTour?>, headerView: TourPointHeaderView, v: View) {
            val point = pointWithTour.value
            if (point != null) {
                TourPointDetailsActivity.show(headerView.context, point.tourId, point.id)
            }
        }

        private fun togglePlaying(headerView: TourPointHeaderView, pointWithTour: PointWithTour) {
            // Playback is toggled inside the permission wrapper's callback, so it starts only when
            // the wrapper runs that block.
            headerView.activity().notificationPermissionWrapper
                    .doWithOrWithoutNotificationPermission {
                        AudioPlayerService.togglePlaying(headerView.context, pointWithTour)
                    }
        }

        /**
         * Title sizes in sp, chosen by the smallText flag.
         */
        private const val SMALL_TEXT_SIZE = 16.0f
        private const val BIG_TEXT_SIZE = 17.0f
    }

}
