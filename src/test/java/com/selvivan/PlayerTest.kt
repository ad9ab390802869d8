package com.selvivan

import android.Manifest.permission
import android.app.*
import android.net.Uri
import android.view.View
import android.widget.*
import com.selvivan.TestSupport.waitFor
import com.selvivan.audioplayer.*
import com.selvivan.map.ui.MapActivity
import com.selvivan.tour.*
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

val appCtx get() = TestSupport.context as Application

private var audioService: ServiceController<AudioPlayerService>? = null

/** Runs the start the app asked for, as the system would. */
fun runAudioService() {
    val intent = shadowOf(appCtx).nextStartedService
    audioService = audioService?.withIntent(intent)?.startCommand(0, 2)
        ?: Robolectric.buildService(AudioPlayerService::class.java, intent).create().startCommand(0, 1)
}

/** Ends the player as the system would after its stopSelf. */
fun stopAudio() {
    audioService?.destroy()
    audioService = null
}

fun setUpPlayback(ms: Int) {
    TestSupport.useServer()
    TestSupport.grant(permission.POST_NOTIFICATIONS, permission.ACCESS_FINE_LOCATION)
    stopAudio()
    for (f in listOf("audio", "preview"))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(appCtx, Uri.parse("${TestSupport.server.baseUrl}media/$f.ogg")), ShadowMediaPlayer.MediaInfo(ms, 0))
}

fun View.textOf(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun View.tap(id: Int) = findViewById<View>(id)!!.performClick()

fun Activity.textOf(id: Int) = byId(id).textOf(id)

@RunWith(RobolectricTestRunner::class)
class PlayerTest {
    private val vienna = "Imperial Vienna: From the Hofburg to St. Stephen's"

    private fun play(tour: String, point: String, ms: Int = 1000): Activity {
        setUpPlayback(ms)
        TourPointDetailsActivity.show(appCtx, TourId(tour), TourPointId(point))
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
        waitFor { small.isShown && small.textOf(R.id.player_small_position) == "0:01 / 0:07" }
        assertEquals("Now playing: Michaelerplatz ($vienna)", small.textOf(R.id.player_small_title))
        small.performClick()
        val big = a.byId(R.id.player_big)
        val texts = { listOf(R.id.player_big_title, R.id.player_big_tour_title, R.id.player_big_position_in_tour).map { big.textOf(it) } }
        assertEquals(listOf("Michaelerplatz", vienna, "2 / 4"), texts())
        big.tap(R.id.player_big_play)
        assertEquals(PlayingState.PAUSED, AudioPlayerService.state.playingState)
        val seekBar = big.findViewById<SeekBar>(R.id.player_big_seekbar)!!
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 50, true)
        assertEquals("0:03", big.textOf(R.id.player_big_current_position))
        big.tap(R.id.player_big_next)
        runAudioService()
        waitFor { texts() == listOf("Graben and the Plague Column", vienna, "3 / 4") }
        big.tap(R.id.player_big_previous)
        runAudioService()
        waitFor { texts()[2] == "2 / 4" }
        big.tap(R.id.player_big_stop)
        waitFor { !big.isShown && !small.isShown }
        big.tap(R.id.player_big_collapse)
    }

    private fun playToEnd(tour: String, point: String) {
        play(tour, point)
        waitFor { !AudioPlayerService.state.playingState.active }
    }

    @Test
    fun atTheEndAPreviewOffersPurchaseAConnectedTourMovesOnLastAsksForRating() {
        playToEnd("t3", "p31")
        assertEquals(appCtx.getString(R.string.player_was_only_preview), shadowOf(getLatestAlertDialog()).message)
        playToEnd("t1", "p13")
        assertEquals(MapActivity::class.java.name, shadowOf(appCtx).nextStartedActivity.component!!.className)
        playToEnd("t1", "p14")
        assertEquals(appCtx.getString(R.string.afterTourPopup_title), shadowOf(getLatestAlertDialog()).title)
        stopAudio()
    }
}
