/*
 * Background service that downloads every resource of a tour, and optionally its map data, to
 * local storage, with one coroutine per tour. Callers start a download with startDownload and can
 * stop one with cancelDownload. The companion holds the running jobs and a LiveData list with one
 * progress LiveData per active download, which the UI observes through downloadStatus. Each job
 * adds its status when it starts and removes it together with its job when it ends, and the
 * service stops itself once no job remains. Because this state sits in the companion, it outlives
 * any one service instance.
 */
package com.selvivan.download

import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.selvivan.http.ApiCallSuccess
import com.selvivan.resource.Resource
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DownloadService : LifecycleService() {
    /**
     * stopSelf with this id stops the service only when no later start request has arrived.
     */
    private var lastStartId = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        lastStartId = startId
        // Requires the tour id extra; START_NOT_STICKY means the system does not restart the
        // service later with a null intent.
        val tourId = TourId(intent!!.getStringExtra(TOUR_ID)!!)
        // A start for a tour that is already downloading only updates lastStartId.
        if (tourId !in jobs) {
            // Starts at 0 percent with empty text, so the UI can list the entry at once.
            val status = MutableLiveData<TourDownloadStatus?>(TourDownloadStatus(tourId, 0, ""))
            // A new list is assigned, so observers of downloadStatus are notified.
            statusList.value = statusList.value!! + status
            // Dispatched later, so the job is registered before it can complete.
            val job = lifecycleScope.launch(Dispatchers.Main) {
                download(tourId, intent.getStringExtra(LANGUAGE)!!, intent.getBooleanExtra(INCLUDE_MAP_DATA, false), status)
            }
            jobs[tourId] = job
            // Also runs for a download cancelled before it began.
            job.invokeOnCompletion {
                jobs.remove(tourId)
                statusList.value = statusList.value!! - status
                // Stops only once the last running download has finished.
                if (jobs.isEmpty()) stopSelf(lastStartId)
            }
        }
        return START_NOT_STICKY
    }

    /** Skips what the tour's folder holds already; a resource that fails to load stays missing in the size info. */
    private suspend fun download(tourId: TourId, language: String, includeMapData: Boolean, status: MutableLiveData<TourDownloadStatus?>): Unit =
        withContext(Dispatchers.IO) {
            val context = this@DownloadService
            // If the tour cannot be loaded, the job ends without progress, and the completion
            // handler still removes its status.
            val tour = TourWithPoints.getFromCacheOrLoad(tourId).let { if (it is ApiCallSuccess) it.value else return@withContext }
            val resources = TourSizeInfo.resourcesOf(tour)
            val overall = resources.sumOf { it.sizeInBytes }
            var done = 0L
            for (resource in resources) {
                // Cancellation is checked between resources, so a cancel takes effect once the
                // current resource is done.
                ensureActive()
                resource.loadAndStoreOnSdCard(context, tourId)
                done += resource.sizeInBytes
                // For example 100 of 400 bytes gives 25; a tour whose resources add up to 0 bytes
                // reports 100.
                val percentage = if (overall > 0) (done * 100 / overall).toInt() else 100
                // postValue is used because this runs on an IO thread.
                status.postValue(TourDownloadStatus(tourId, percentage, "${Resource.readableSize(done)} / ${Resource.readableSize(overall)}"))
            }
            // Runs after the loop, so 100 percent is shown while map data is still being stored.
            if (includeMapData) TourSizeInfo.storeMapData(context, tour, language)
        }

    companion object {
        private const val TOUR_ID = "tourId"
        private const val LANGUAGE = "language"
        private const val INCLUDE_MAP_DATA = "includeMapData"

        /**
         * Keyed by tour, which is how a repeated start for the same tour is recognised.
         */
        private val jobs = mutableMapOf<TourId, Job>()
        private val statusList = MutableLiveData<List<LiveData<TourDownloadStatus?>>>(emptyList())

        val downloadStatus: LiveData<List<LiveData<TourDownloadStatus?>>> = statusList

        fun cancelDownload(tourId: TourId) {
            // An unknown or finished tour has no job, so the call does nothing.
            jobs[tourId]?.cancel()
        }

        fun startDownload(context: Context, tourId: TourId, language: String, includeMapData: Boolean) {
            context.startService(Intent(context, DownloadService::class.java)
                .putExtra(TOUR_ID, tourId.value)
                .putExtra(LANGUAGE, language)
                .putExtra(INCLUDE_MAP_DATA, includeMapData))
        }
    }
}
