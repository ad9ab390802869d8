/*
 * Robolectric tests of auto play. The first test runs a whole session from the tour screen through
 * the service: it moves the device, waits for texts in the autoplay view, and stops through the
 * close dialog. The other tests check how the nearest unfinished station is chosen and when
 * RecentDistances reports a turn away.
 */
package com.selvivan

import android.app.*
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.autoplay.*
import com.selvivan.geodata.GeoPoint
import com.selvivan.http.ApiCallSuccess
import com.selvivan.map.ui.MapActivity
import com.selvivan.tour.*
import com.selvivan.tour.ui.details.TourDetailsActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AutoPlayTest {
    @Test
    fun autoPlayLeadsToTheNearestStationPlaysItHintsATurnAwayAndStops() {
        setUpPlayback(1000)
        TourDetailsActivity.show(TourId("t1"), context)
        val a = startedActivity<TourDetailsActivity>()
        waitFor { a.textOf(R.id.title) != "" }
        a.byId(R.id.auto_play).performClick()
        // The test builds the service by hand from the intent that the click started, because
        // Robolectric only records started services and does not run them.
        val service = Robolectric.buildService(AutoPlayService::class.java, shadowOf(context).nextStartedService).create().startCommand(0, 1)
        val view = a.byId(R.id.autoplay_view)
        val text = { view.textOf(R.id.autoplay_text) }
        deviceAt(48.2060, 16.3652)
        waitFor { view.isShown && text() == "42 m to Heldenplatz" }
        // The notification with id 2000 must show the same text as the view on screen.
        val shown = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(2000).extras
        assertEquals(text(), shown.getString(Notification.EXTRA_TEXT))

        // Moving the device closer starts MapActivity. The audio service then has to be run by
        // hand before playback can begin.
        deviceAt(48.2066, 16.3652)
        assertEquals(MapActivity::class.java.name, shadowOf(context).nextStartedActivity.component!!.className)
        runAudioService()
        waitFor { text() == "Playing the station" }
        waitFor { text() == "207 m to Michaelerplatz" }

        // Heading for St. Stephen's; RecentDistances uses real time
        for (i in 0..10) { Thread.sleep(1000); deviceAt(48.2085, 16.376 - i * 0.0002) }
        // Eleven positions one second apart give the ten-second span that the last test requires
        // before a turn is detected.
        val hint = a.byId(R.id.return_detected_hint_container)
        waitFor { hint.isShown && text() == "42 m to St. Stephen's Cathedral" }
        view.tap(R.id.hide_return_detected_hint_button)
        waitFor { !hint.isShown }

        view.tap(R.id.close)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(a.getString(R.string.autoplay_stop_really), shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Confirming the dialog must make the service stop itself. Destroying the service and
        // stopping the audio then lets the view hide.
        waitFor { shadowOf(service.get()).isStoppedBySelf }
        service.destroy()
        stopAudio()
        waitFor { !view.isShown }
    }

    @Test
    fun theNearestUnfinishedStationSkipsFinishedOnesAndNoneIsLeft() {
        TestSupport.useServer()
        val tour = runBlocking { (TourWithPoints.load(TourId("t5")) as ApiCallSuccess).value }
        val store = FinishedTourPointsStore(context)
        val nearest = { AutoPlayUtil.findNearestUnfinishedStation(GeoPoint(47.7948, 13.0477), tour, store, RecentDistances())?.title }
        assertEquals("Hohensalzburg Fortress", nearest())
        // Finishing p52 moves the answer to the next nearest station. Once every point is
        // finished, the result is null.
        store.setFinished(tour.id, TourPointId("p52"))
        assertEquals("Kapitelplatz", nearest())
        tour.points.forEach { store.setFinished(tour.id, it.id) }
        assertNull(nearest())
    }

    @Test
    fun aTurnNeedsTenFixesOverTenSecondsMostlyCloserBy15Meters() {
        val station = TourPointId("p")
        fun turn(meters: Iterable<Int>) = RecentDistances().run {
            meters.forEachIndexed { i, m -> addNewDistance(station, m.toDouble(), i * 1000L) }
            isTurnDetectedForStation(station, meters.count() * 1000L - 1000)
        }
        assertTrue(turn(50 downTo 30 step 2))
        assertFalse(turn(50 downTo 32 step 2))
        assertFalse(turn(50 downTo 40))
        assertFalse(turn(listOf(50, 60, 60, 60, 60, 60, 60, 40, 40, 40, 30)))
    }
}
