/*
 * Shows the expanded player panel and drives playback and station navigation from it. In init, the
 * service's state LiveData is combined through switchMap with HeaderView.showBigPlayer, so one
 * observer receives the pair whenever either changes. That observer sets visibility, refreshes
 * controls through update(), and once per stopped or completed state calls onTrackCompleted.
 * onTrackCompleted chooses between a purchase dialog, a rating dialog and moving on to a next
 * station. Button listeners call AudioPlayerService or the navigation helpers, and every read goes
 * through the service's shared state getter.
 */
package com.selvivan.audioplayer.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.audioplayer.AudioPlayerService
import com.selvivan.audioplayer.AudioPlayerState
import com.selvivan.audioplayer.PlayingState
import com.selvivan.autoplay.AutoPlayService
import com.selvivan.common.ui.BaseLinearLayout
import com.selvivan.common.ui.HeaderView
import com.selvivan.common.ui.SeekBarUserChangeListener
import com.selvivan.databinding.PlayerBigBinding
import com.selvivan.map.ui.MapActivity
import com.selvivan.purchase.ui.PurchaseActivity
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.StationFinishedAction
import com.selvivan.tour.ui.details.TourPointDetailsActivity

class PlayerBigView(context: Context, attrs: AttributeSet) : BaseLinearLayout(context, attrs) {
    private val binding = PlayerBigBinding.inflate(inflater, this)
    /** The last STOPPED or COMPLETED state that this view has handled. */
    private var handledEndState: AudioPlayerState? = null

    /**
     * Reads the service's state on every access, so listeners use the values current at click
     * time, not those from the last observation.
     */
    private val state get() = AudioPlayerService.state
    private val currentPoint get() = state.currentPoint
    /**
     * Zero while the length is unknown, which makes any seek go to position 0.
     */
    private val currentTrackLength get() = state.trackLengthMillis ?: 0

    init {
        AudioPlayerService.stateLiveData.switchMap { state ->
            HeaderView.showBigPlayer.map { (state to it) }
        }.observe(fragmentActivity) { (state, showBigPlayer) ->
            visibility = if (state.playingState.active && showBigPlayer) View.VISIBLE else View.GONE

            // Controls refresh whenever the flag is on, even when an inactive state has just
            // hidden the view.
            if (showBigPlayer) update()

            // This runs once for each STOPPED or COMPLETED state, not again when only
            // showBigPlayer changes.
            if ((state.playingState == PlayingState.STOPPED || state.playingState == PlayingState.COMPLETED) && state !== handledEndState) {
                // Remembering this instance stops repeats; the check above uses identity (!==), so
                // a new state object, even if equal, triggers handling again.
                handledEndState = state
                state.currentPoint?.let { onTrackCompleted(it) }
            }
        }

        binding.playerBigSeekbar.setOnSeekBarChangeListener(SeekBarUserChangeListener { progress: Int ->
            AudioPlayerService.controller?.apply {
                // Progress is a percentage, so 100.0 keeps the division fractional; for example,
                // 25 on a 200000 ms track seeks to 50000 ms.
                seekTo(((progress / 100.0) * currentTrackLength).toInt())
            }
        })

        // Does nothing without a current point; otherwise hands playStation to the activity's
        // notification permission wrapper.
        binding.playerBigPlay.setOnClickListener { currentPoint?.also { tourPoint ->
            activity().notificationPermissionWrapper.doWithOrWithoutNotificationPermission({
                playStation(tourPoint)
            })
        } }

        binding.playerBigStop.setOnClickListener { AudioPlayerService.controller?.stop() }

        binding.playerBigTitleContainer.setOnClickListener { currentPoint?.also { activity().showDetailsForStation(it) } }

        // Jumps to the neighbouring station with audio in the same tour, shows it in the current
        // screen and starts it; does nothing when there is no such neighbour.
        binding.playerBigPrevious.setOnClickListener { currentPoint?.also {
            it.previousPointWithAudio()?.also { fullPoint ->
                val pointWithTour = it.withPointInSameTour(fullPoint)
                showPointInCurrentActivity(pointWithTour)
                AudioPlayerService.play(pointWithTour, activity())
            }
        } }

        binding.playerBigNext.setOnClickListener { currentPoint?.also {
            it.nextPointWithAudio()?.also { fullPoint ->
                val pointWithTour = it.withPointInSameTour(fullPoint)
                showPointInCurrentActivity(pointWithTour)
                AudioPlayerService.play(pointWithTour, activity())
            }
        } }

        binding.playerBigCollapse.setOnClickListener { HeaderView.showBigPlayer.value = false }

    }

    private fun playStation(point: PointWithTour) = AudioPlayerService.togglePlaying(context, point)

    /**
     * Preview tracks offer a purchase. For the tour the autoplay service reports as current, it
     * moves to the next or nearest unfinished station with audio, or shows the rating dialog if
     * none is found. For other tours with connected points, it moves to the next point or rates;
     * any other tour gets no follow-up.
     */
    private fun onTrackCompleted(tourPoint: PointWithTour) {
        if (tourPoint.point.audioData.hasPreview) {
            showPaymentDialog(tourPoint)
        } else {
            if (AutoPlayService.isCurrentTour(tourPoint.tourId)) {
                tourPoint.findNextOrNearestUnfinishedStationWithAudio(context)?.also {
                    handleStationPlayedCompletely(PointWithTour(it, tourPoint.tourWithPoints))
                } ?: showRatingDialog()
            } else if (tourPoint.tour.pointsConnected) {
                val nextFullPoint = tourPoint.nextPoint()
                nextFullPoint?.also {
                    handleStationPlayedCompletely(PointWithTour(it, tourPoint.tourWithPoints))
                } ?: showRatingDialog()
                // When a next point exists but no later point has audio, the rating dialog also
                // opens, on top of the navigation just started.
                if (nextFullPoint != null && tourPoint.nextPointWithAudio() == null) {
                    showRatingDialog()
                }
            }
        }
    }

    private fun showPaymentDialog(tourPoint: PointWithTour) {
        AlertDialog.Builder(activity())
            .setMessage(msg(R.string.player_was_only_preview))
            .setPositiveButton(msg(R.string.purchase_title)) { dialog, _ ->
                dialog.cancel()
                PurchaseActivity.show(activity(), tourPoint.tourId, tourPoint.tour.language)
            }
            .setNegativeButton(msg(R.string.common_cancel)) { dialog, _ ->
                dialog.cancel()
            }
            .create().show()
    }

    private fun showRatingDialog() {
        AlertDialog.Builder(activity())
            .setTitle(msg(R.string.afterTourPopup_title))
            .setMessage(msg(R.string.afterTourPopup_noRating_message))
            .setPositiveButton(msg(R.string.afterTourPopup_toPlayStore)) { dialog, _ ->
                dialog.cancel()

                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(appVariant.playStoreUrl()))
                activity().startActivity(browserIntent)
            }
            .setNegativeButton(msg(R.string.common_close)) { dialog, _ ->
                dialog.cancel()
            }
            .create().show()
    }

    /**
     * The tour's setting picks the map or the details screen; any other value falls back to
     * showPointInCurrentActivity.
     */
    private fun handleStationPlayedCompletely(point: PointWithTour) {
        when (point.tour.stationFinishedAction) {
            StationFinishedAction.SHOW_NEXT_STATION_ON_MAP -> {
                MapActivity.showTourPoint(context, point.point, point.tourWithPoints)
            }
            StationFinishedAction.SHOW_NEXT_STATION_DETAILS -> {
                activity().showDetailsForStation(point)
            }
            else -> {
                showPointInCurrentActivity(point)
            }
        }
    }

    /**
     * Only the details and map activities react; in any other activity nothing is shown.
     */
    private fun showPointInCurrentActivity(point: PointWithTour) {
        when (val activity = activity()) {
            is TourPointDetailsActivity -> {
                activity.showDetailsForStation(point)
            }
            is MapActivity -> {
                MapActivity.showTourPoint(context, point.point, point.tourWithPoints)
            }
        }
    }


    private fun setPosition() {
        binding.playerBigCurrentPosition.text = state.currentPositionFormatted
        binding.playerBigFileLength.text = state.trackLengthFormatted ?: ""
        // Uses the same percent scale as the seek listener; for example, a fraction of 0.375
        // becomes 37.
        binding.playerBigSeekbar.progress = (state.currentPositionFraction * 100).toInt()
    }

    private fun setTitle(point: PointWithTour) {
        binding.playerBigTitle.text = point.point.title
        binding.playerBigTourTitle.text = point.tour.title
        // positionInTour is zero-based; for example, index 2 of 5 points shows "3 / 5".
        binding.playerBigPositionInTour.text = "${point.positionInTour + 1} / ${point.points.size}"
    }

    private fun update() {
        // Without a current point nothing changes and the previous values stay on screen.
        currentPoint?.also {
            setTitle(it)
            setPosition()
            // Buffering percentage shares the seekbar's 0–100 scale and is 0 when unknown.
            binding.playerBigSeekbar.secondaryProgress = state.bufferingPercentage ?: 0
            binding.playerBigPrevious.visibility =
                if (it.previousPointWithAudio() != null) View.VISIBLE else View.GONE
            binding.playerBigNext.visibility =
                if (it.nextPointWithAudio() != null) View.VISIBLE else View.GONE
            binding.playerBigStop.isEnabled = state.playingState.active
            binding.bufferingSpinner.visibility = if (state.preparing) View.VISIBLE else View.GONE
            // Spinner and play button swap places while the track is preparing.
            binding.playerBigPlay.visibility = if (state.preparing) View.GONE else View.VISIBLE

            binding.playerBigPlay.setImageDrawable(
                    loadDrawable(
                        if (state.playing) R.drawable.baseline_pause_black_36
                        else R.drawable.ic_play_arrow_dark_36dp
                    )
                )
        }
    }

}
