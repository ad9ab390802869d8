package com.selvivan

import android.widget.ProgressBar
import com.selvivan.TestSupport.waitFor
import com.selvivan.download.*
import com.selvivan.download.ui.TourDownloadActivity
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.*
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private fun open(storage: String): TourDownloadActivity {
        setUpPlayback(0)
        ShadowEnvironment.setExternalStorageState(storage)
        TourDownloadActivity.show(appCtx, TourId("t1"))
        return startedActivity()
    }

    /** Taps download; the job waits for the main looper. */
    private fun TourDownloadActivity.download() {
        byId(R.id.download).performClick()
        Robolectric.buildService(DownloadService::class.java).create().get().onStartCommand(shadowOf(appCtx).nextStartedService, 0, 1)
    }

    private fun TourDownloadActivity.sizes(stored: String) = listOf(R.id.resources_size, R.id.resources_downloaded_size,
        R.id.map_data_size, R.id.map_data_downloaded_size).map { textOf(it) } == listOf("37 KB", stored, "0 KB", "0 KB")

    @Test
    fun downloadShowsSizesAndProgressCanBeCancelledAndDeleted() {
        val a = open("mounted")
        waitFor { a.sizes("0 KB") }
        a.download()
        assertTrue(a.byId(R.id.progress_container).isShown)
        a.byId(R.id.cancel).performClick()
        waitFor { a.byId(R.id.download).isShown }
        assertTrue(a.sizes("0 KB"))
        a.download()
        waitFor { a.sizes("37 KB") && !a.byId(R.id.download).isShown }
        assertEquals(100, a.findViewById<ProgressBar>(R.id.progress)!!.progress)
        a.byId(R.id.delete).performClick()
        waitFor { a.sizes("0 KB") && !a.byId(R.id.delete).isShown }
    }

    @Test
    fun withoutStorageAnAlertClosesTheScreen() {
        val a = open("removed")
        val dialog = ShadowDialog.getLatestDialog().window!!.decorView
        assertEquals(a.getString(R.string.download_no_sd_card), dialog.textOf(android.R.id.message))
        dialog.tap(android.R.id.button1)
        waitFor { a.isFinishing }
    }

    @Test
    fun theSizeInfoTellsStoredFromTotal() = runBlocking {
        TestSupport.useServer()
        val tour = (TourWithPoints.load(TourId("t2")) as ApiCallSuccess).value
        val (audio, image) = TourSizeInfo.resourcesOf(tour)
        suspend fun info() = TourSizeInfo.of(appCtx, tour)
        assertEquals(TourSizeInfo.ResourcesSize(38374, 0, false), info().resources)
        audio.loadAndStoreOnSdCard(appCtx, tour.id)
        assertEquals(TourSizeInfo.ResourcesSize(38374, 37435, false), info().resources)
        image.loadAndStoreOnSdCard(appCtx, tour.id)
        assertTrue(info().isSomethingToDownload)
        OfflineMapData.store(appCtx, tour, "en")
        assertFalse(info().isSomethingToDownload)
    }
}
