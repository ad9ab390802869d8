/*
 * Robolectric tests of the tour download screen. They cover audio, image and map-data sizes before
 * and after a download, cancelling, deleting, and the alert shown when external storage is
 * missing. open points the app at the test server, grants notifications and sets the storage state
 * before it starts the screen. Every download click must be followed by runDownload, because the
 * service does not run by itself.
 */
package com.selvivan

import android.Manifest.permission
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import com.selvivan.TestSupport.context
import com.selvivan.TestSupport.waitFor
import com.selvivan.download.DownloadService
import com.selvivan.download.ui.TourDownloadActivity
import com.selvivan.tour.TourId
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private fun open(storage: String, tour: String = "t1"): TourDownloadActivity {
        TestSupport.useServer()
        TestSupport.grant(permission.POST_NOTIFICATIONS)
        ShadowEnvironment.setExternalStorageState(storage)
        TourDownloadActivity.show(context, TourId(tour))
        return startedActivity()
    }

    /** Runs the download that the app asked for; its job waits for the main looper. */
    private fun runDownload() =
        Robolectric.buildService(DownloadService::class.java).create().get().onStartCommand(shadowOf(context).nextStartedService, 0, 1)

    /** Audio and images, then map data: each overall and downloaded. */
    private fun TourDownloadActivity.sizes() = listOf(R.id.resources_size, R.id.resources_downloaded_size,
        R.id.map_data_size, R.id.map_data_downloaded_size).map { textOf(it) }

    @Test
    fun downloadShowsSizesAndProgressCanBeCancelledAndDeleted() {
        val a = open("mounted")
        // Nothing is stored yet: 37 KB of resources and 220 KB of map data, none of it downloaded.
        val nothingStored = listOf("37 KB", "0 KB", "220 KB", "0 KB")
        waitFor { a.sizes() == nothingStored }
        a.byId(R.id.download).performClick()
        runDownload()
        // Progress shows as soon as the run starts, so the cancel lands on a download still in
        // progress, and nothing stays stored afterwards.
        assertTrue(a.byId(R.id.progress_container).isShown)
        a.byId(R.id.cancel).performClick()
        waitFor { a.byId(R.id.download).isShown }
        assertEquals(nothingStored, a.sizes())
        a.byId(R.id.download).performClick()
        runDownload()
        // Complete: both downloaded sizes equal the totals and the download button hides.
        waitFor { a.sizes() == listOf("37 KB", "37 KB", "220 KB", "220 KB") && !a.byId(R.id.download).isShown }
        assertEquals(100, a.findViewById<ProgressBar>(R.id.progress)!!.progress)
        assertEquals("37 KB / 37 KB", a.textOf(R.id.progress_label))

        // t3 has t1's image but stores its own; its map data is large enough to ask whether to take it.
        val other = open("mounted", "t3")
        waitFor { other.sizes() == listOf("1 KB", "0 KB", "635 KB", "0 KB") }
        other.byId(R.id.download).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        runDownload()
        waitFor { other.sizes() == listOf("1 KB", "1 KB", "635 KB", "0 KB") }
        assertEquals(other.getString(R.string.download_download_map_data), other.textOf(R.id.download))

        a.byId(R.id.delete).performClick()
        // Deleting t1 empties its store again, and a restored screen reads the same sizes.
        waitFor { a.sizes() == nothingStored && !a.byId(R.id.delete).isShown }
        val restored = a.restored()
        waitFor { restored.sizes() == nothingStored }
    }

    @Test
    fun withoutStorageAnAlertClosesTheScreen() {
        val a = open("removed")
        // A removed storage state makes the screen alert at once, and confirming with button1
        // finishes it.
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(a.getString(R.string.download_no_sd_card), dialog.textOf(android.R.id.message))
        dialog.tap(android.R.id.button1)
        waitFor { a.isFinishing }
    }
}
