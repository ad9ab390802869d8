/*
 * Runs as a foreground service that plays the nearest unfinished station of one tour once the
 * device's location is close enough to it. startAutoPlay sends the tour id in an intent, and
 * onStartCommand posts it to the shared tourId LiveData. The observer in onCreate then loads the
 * tour, and each new tour or location fix goes through locationUpdateReceived and
 * handleNearStation. Those either show the remaining distance in the notification or start
 * playback and open the station screen. Player state changes update the shared status and
 * notification, and the companion's static instance lets other screens stop the service or trigger
 * a fresh check.
 */
package com.selvivan.autoplay

import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import com.selvivan.R
import com.selvivan.audioplayer.AudioPlayerService
import com.selvivan.audioplayer.AudioPlayerState
import com.selvivan.common.BaseService
import com.selvivan.geodata.GeoPoint
import com.selvivan.geodata.LocationUpdatesProvider
import com.selvivan.geodata.LocationUtil
import com.selvivan.http.ApiCallSuccess
import com.selvivan.tour.FinishedTourPointsStore
import com.selvivan.tour.PointWithTour
import com.selvivan.tour.Tour
import com.selvivan.tour.TourId
import com.selvivan.tour.TourWithPoints
import com.selvivan.tour.ui.details.TourPointDetailsActivity
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AutoPlayService : BaseService() {
    private val notificationManager: AutoPlayNotificationManager by lazy {
        AutoPlayNotificationManager(this)
    }
    private val locationUpdatesProvider: LocationUpdatesProvider = LocationUpdatesProvider(this)
    internal val tourWithPoints: MutableLiveData<TourWithPoints> = MutableLiveData()

    private val state: AutoPlayState by lazy {
        FinishedTourPointsStore(this)
    }
    private val distances = RecentDistances()

    override fun onCreate() {
        super.onCreate()

        instance.set(this)

        // Pairs each player state with the loaded tour; because the mapped tour LiveData emits
        // nothing until a tour is set, the observer fires only after loading, and
        // distinctUntilChanged drops repeated identical pairs.
        AudioPlayerService.stateLiveData
            .switchMap { state -> tourWithPoints.map { tour -> state to tour } }
            .distinctUntilChanged()
            .observe(this) { (state, tour) ->
                audioPlayerStateChanged(state, tour)
            }

        locationUpdatesProvider.registerAvailableLocationListenersIfPermissionGranted(::locationUpdateReceived)

        // Only an ApiCallSuccess result replaces tourWithPoints, so a failed load keeps the
        // previous tour or none.
        tourId.observe(this) {
            if (it != null) {
                lifecycleScope.launch(Dispatchers.Main) {
                    val result = TourWithPoints.load(it)
                    if (result is ApiCallSuccess) tourWithPoints.value = result.value
                }
            }
        }

        // Evaluates the last known location as soon as a tour arrives instead of waiting for the
        // next fix.
        tourWithPoints.observe(this) {
            updateWithLastLocation()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)

        // The cancel action returns START_NOT_STICKY so the system does not recreate the service
        // after it stops.
        return if (intent?.getStringExtra(ActionParam) == cancelAction) {
            stopSelf()

            START_NOT_STICKY
        } else {
            // START_REDELIVER_INTENT below makes a restarted service receive this same intent
            // again, so the tour id is read from it each time.
            val id = TourId(intent?.getStringExtra(TourIdParam)!!)

            tourId.postValue(id)
            status.postValue(Status(null, getString(R.string.autoplay_looking_for_next_station)))

            // Required after ContextCompat.startForegroundService in startAutoPlay, which expects
            // the service to enter the foreground.
            startForeground(NotificationId, notificationManager.createNotificationAndChannel())

            START_REDELIVER_INTENT
        }
    }

    private fun updateWithLastLocation() {
        LocationUtil.getLastKnownLocation()?.let { location ->
            locationUpdateReceived(location)
        }
    }

    private fun locationUpdateReceived(location: Location) {
        val tourPoints = tourWithPoints.value ?: return
        // Ignores fixes while audio is active so a playing station is not interrupted by the next
        // one.
        if (AudioPlayerService.state.playingState.active) return

        val point = AutoPlayUtil.findNearestUnfinishedStation(
            GeoPoint(location),
            tourPoints,
            state,
            distances
        )
        when {
            // Null means every station is finished or none qualifies, so auto-play ends and
            // onDestroy clears the shared tour id.
            point == null -> {
                // No more points available to play...
                stopSelf()
            }
            else -> {
                handleNearStation(PointWithTour(point, tourPoints), location)
            }
        }
    }

    private fun handleNearStation(pointWithTour: PointWithTour, currentLocation: Location) {
        val distance = AutoPlayUtil.distanceToAutoPlayRadius(GeoPoint(currentLocation), pointWithTour.point)
        // A positive value is metres still outside the station's auto-play radius, e.g. 35 shows
        // the distance text; zero or less starts playback.
        if (distance > 0) {
            val status = msg(R.string.autoplay_distance_to, Tour.readableLength(distance.toLong()), pointWithTour.point.title)
            AutoPlayService.status.postValue(Status(pointWithTour, status))
            notificationManager.manager.notify(NotificationId, notificationManager.createNotification(status, pointWithTour))
        } else {
            AudioPlayerService.play(pointWithTour, this)
            val intent = TourPointDetailsActivity.createIntentForMapOrDetails(this, pointWithTour.tourWithPoints, pointWithTour.point)
            // Needed because the activity is started from a service context rather than an
            // activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }

    private fun audioPlayerStateChanged(state: AudioPlayerState, tour: TourWithPoints) {
        // Ignores states whose current point belongs to another tour.
        if (state.currentPoint?.tourId == tour.id) {
            if (state.playingState.active) {
                val text = msg(R.string.autoplay_currently_playing)
                status.postValue(Status(state.currentPoint, text))
                notificationManager.manager.notify(NotificationId, notificationManager.createNotification(text, state.currentPoint))
            } else {
                status.postValue(Status(null, getString(R.string.autoplay_looking_for_next_station)))
                notificationManager.manager.notify(NotificationId, notificationManager.createDefaultNotification())
            }
        }
    }

    fun stopAutoPlay() {
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the instance turns the companion's stopAutoPlay and
        // notifyFinishedStationsChangedForTour into no-ops.
        instance.set(null)

        // Resets currentTourId so isCurrentTour returns false for every tour once the service is
        // gone.
        tourId.postValue(null)

        locationUpdatesProvider.destroy()
    }

    companion object {
        const val DefaultDistanceInMetersForAutoPlay = 20
        private const val TourIdParam = "tourId"
        private const val NotificationId = 2000
        const val ActionParam = "autoPlayAction"
        const val cancelAction = "cancel"

        /**
         * Set in onCreate and cleared in onDestroy, holding the running service for the companion
         * functions.
         */
        private val instance = AtomicReference<AutoPlayService?>(null)

        /**
         * Static, so the UI can observe the tour and status without binding to the service.
         */
        private val tourId = MutableLiveData<TourId?>(null)
        private val status = MutableLiveData<Status?>(null)

        val currentTourId: LiveData<TourId?> = tourId
        val currentStatus: LiveData<Status?> = status

        fun isCurrentTour(tourId: TourId): Boolean {
            return this.currentTourId.value == tourId
        }

        fun stopAutoPlay() {
            instance.get()?.stopAutoPlay()
        }

        fun startAutoPlay(tourId: TourId, context: Context) {
            val intent = Intent(context, AutoPlayService::class.java)
            intent.putExtra(TourIdParam, tourId.value)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Re-runs the nearest-station search with the last location so a station just marked
         * finished is skipped.
         */
        fun notifyFinishedStationsChangedForTour(tourId: TourId) {
            if (this.currentTourId.value == tourId) {
                instance.get()?.updateWithLastLocation()
            }
        }
    }

    /**
     * station is null while the service is still looking for the next station.
     */
    data class Status(val station: PointWithTour?, val text: String)


}
