/*
 * Shows a compact player bar while audio plays or buffers and the big player is collapsed. It
 * observes the same pair of service state and showBigPlayer flag as the big view. A tap on the bar
 * or its expand button sets the flag, which hides this bar. The progress strip's width comes from
 * the width cached in onLayout, so no progress is drawn before the first layout pass.
 */
package com.selvivan.audioplayer.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.audioplayer.AudioPlayerService
import com.selvivan.common.HtmlParser
import com.selvivan.common.ui.BaseRelativeLayout
import com.selvivan.common.ui.HeaderView
import com.selvivan.databinding.PlayerSmallBinding
import com.selvivan.tour.FullTourPoint

class PlayerSmallView(context: Context, attrs: AttributeSet) : BaseRelativeLayout(context, attrs) {
    private val binding = PlayerSmallBinding.inflate(inflater, this)
    /**
     * Null until the first onLayout; setProgress does nothing while it is null.
     */
    var currentWidth: Int? = null

    private val state get() = AudioPlayerService.state

    init {
        AudioPlayerService.stateLiveData.switchMap { state ->
            HeaderView.showBigPlayer.map { (state to it) }
        }.observe(fragmentActivity) { (state, showBigPlayer) ->
            visibility = if (state.playingOrBuffering && !showBigPlayer) View.VISIBLE else View.GONE
            // Title and position are updated only while the bar is shown.
            if (visibility == View.VISIBLE) {
                state.currentPoint?.also { setTitle(it.point, state.preparing) }
                setPosition()
            }
        }

        binding.playerSmallExpand.setOnClickListener { HeaderView.showBigPlayer.value = true }
        setOnClickListener { HeaderView.showBigPlayer.value = true }
    }


    private fun setTitle(point: FullTourPoint, loading: Boolean) {
        binding.playerSmallTitle.text = HtmlParser.parse("${if (loading)
                msg(R.string.player_currently_loading)
            else
                msg(R.string.player_currently_playing)
            }: <b>${point.title}</b> (${point.tourTitle})")
        binding.playerSmallLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun setProgress(requestLayout: Boolean) {
        currentWidth?.also {
            // Strip width is the played fraction times the bar width; for example, 0.5 of 720 px
            // gives 360 px.
            binding.playerSmallProgress.layoutParams.width = (state.currentPositionFraction * it).toInt()
            // Only setPosition asks for a new layout; onLayout passes false so a layout pass does
            // not schedule another.
            if (requestLayout) binding.playerSmallProgress.requestLayout()
        }
    }

    private fun setPosition() {
        // Shows "?" in place of the length while it is unknown.
        binding.playerSmallPosition.text = "${state.currentPositionFormatted} / ${state.trackLengthFormatted ?: "?"}"
        setProgress(true)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Caches the width so later state updates can size the progress strip.
        currentWidth = width
        setProgress(false)
    }


}
