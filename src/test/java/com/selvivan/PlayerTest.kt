/*
 * Plays tour audio from a station's details screen through AudioPlayerService, with Robolectric's
 * MediaPlayer reporting a fixed length for the server's audio files, and checks the small and big
 * player views and what happens when a track ends. play sets up playback, opens the details
 * activity, waits until its header shows a title, presses play and then runs the service start
 * that the press queued. Every later next or previous also queues a start, so runAudioService has
 * to follow it before the views change.
 */
package com.selvivan

import android.app.Activity
import android.widget.SeekBar
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.audioplayer.*
import com.selvivan.common.ui.HeaderView
import com.selvivan.map.ui.MapActivity
import com.selvivan.tour.*
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val vienna = "Imperial Vienna: From the Hofburg to St. Stephen's"

    /**
     * With the default 1000 ms a track ends after one second of looper time, which playToEnd
     * relies on.
     */
    private fun play(tour: String, point: String, ms: Int = 1000): Activity {
        setUpPlayback(ms)
        TourPointDetailsActivity.show(context, TourId(tour), TourPointId(point))
        val a = startedActivity<TourPointDetailsActivity>()
        val header = a.byId(R.id.tourpoint_header)
        waitFor { header.textOf(R.id.title) != "" }
        header.tap(R.id.play_button)
        runAudioService()
        return a
    }

    @Test
    fun playPauseSeekAndStepThroughStationsWithAudio() {
        val a = play("t1", "p12", 7000)
        val small = a.byId(R.id.player_small)
        // A 7000 ms track shows as 0:07; the wait lasts until a second of looper time has been
        // played.
        waitFor { small.isShown && small.textOf(R.id.player_small_position) == "0:01 / 0:07" }
        assertEquals("Now playing: Michaelerplatz ($vienna)", small.textOf(R.id.player_small_title))
        small.performClick()
        val big = a.byId(R.id.player_big)
        val texts = { listOf(R.id.player_big_title, R.id.player_big_tour_title, R.id.player_big_position_in_tour).map { big.textOf(it) } }
        assertEquals(listOf("Michaelerplatz", vienna, "2 / 4"), texts())
        big.tap(R.id.player_big_play)
        // The pause shows in the service's shared state at once, with no runAudioService needed.
        assertEquals(PlayingState.PAUSED, AudioPlayerService.state.playingState)
        val seekBar = big.findViewById<SeekBar>(R.id.player_big_seekbar)!!
        // The listener is called as a user drag would call it; 50 on the bar gives 0:03 of the
        // 0:07 track, roughly half.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 50, true)
        assertEquals("0:03", big.textOf(R.id.player_big_current_position))
        big.tap(R.id.player_big_next)
        runAudioService()
        waitFor { texts() == listOf("Graben and the Plague Column", vienna, "3 / 4") }
        big.tap(R.id.player_big_previous)
        runAudioService()
        waitFor { texts()[2] == "2 / 4" }
        big.tap(R.id.player_big_stop)
        // Stopping hides both the big and the small player.
        waitFor { !big.isShown && !small.isShown }
    }

    private fun playToEnd(tour: String, point: String) {
        play(tour, point)
        // Waits until the playing state is no longer active, that is the one-second track has
        // ended.
        waitFor { !AudioPlayerService.state.playingState.active }
    }

    @Test
    fun atTheEndAPreviewOffersPurchaseAConnectedTourMovesOnLastAsksForRating() {
        playToEnd("t3", "p31")
        val offer = getLatestAlertDialog()
        assertEquals(context.getString(R.string.player_was_only_preview), shadowOf(offer).message)
        // Opening and closing the big player afterwards does not end the track again.
        repeat(2) { HeaderView.showBigPlayer.value = !HeaderView.showBigPlayer.value!! }
        // assertSame proves no second dialog was made.
        assertSame(offer, getLatestAlertDialog())
        playToEnd("t1", "p13")
        // The end of p13 opens the map, not a dialog.
        assertEquals(MapActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        playToEnd("t1", "p14")
        assertEquals(context.getString(R.string.afterTourPopup_title), shadowOf(getLatestAlertDialog()).title)
        // Destroys the service controller, which is kept in a file-level variable and would
        // otherwise carry into the next test.
        stopAudio()
    }
}
