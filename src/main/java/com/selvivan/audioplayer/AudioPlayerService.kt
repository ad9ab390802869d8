/*
 * Plays one station's audio at a time in a service and broadcasts progress through a shared
 * LiveData. Callers use play or togglePlaying, which store the point in requestedPoint and start
 * the service. onStartCommand takes that point, and startPlaying builds a fresh MediaPlayer, loads
 * the resource in a coroutine and prepares it asynchronously. Player listeners and a half-second
 * poller move the state through PREPARING, PLAYING, PAUSED and COMPLETED, and every change goes
 * through publish. Stopping or completing releases the player and calls stopSelf with the latest
 * start id.
 */
package com.selvivan.audioplayer

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.selvivan.autoplay.AutoPlayService
import com.selvivan.common.Logging
import com.selvivan.resource.AudioResource
import com.selvivan.tour.FinishedTourPointsStore
import com.selvivan.tour.PointWithTour
import kotlinx.coroutines.launch

class AudioPlayerService : LifecycleService(), Logging {
    /**
     * Null when nothing is loaded; every start releases the old player first, so at most one
     * exists.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Passed to stopSelf, which ends the service only if no later start request has arrived.
     */
    private var lastStartId = 0
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Reschedules itself only while PLAYING; pausing, releasing and completing also remove it from
     * the handler.
     */
    private val positionPoller = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            if (state.playing) {
                publish(state.copy(currentPositionMillis = player.currentPosition))
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        lastStartId = startId
        // The point is taken and cleared here, so a later start command without a new play call
        // leaves the current playback alone.
        requestedPoint?.let {
            requestedPoint = null
            startPlaying(it)
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    private fun startPlaying(point: PointWithTour) {
        releasePlayer()
        // Without a file to play, the service publishes stopped and ends.
        val audio = point.point.previewOrAudioFile() ?: return stop()
        val player = MediaPlayer()
        mediaPlayer = player
        publish(AudioPlayerState(point, PlayingState.PREPARING, audio.lengthInMilliSeconds))

        player.setOnPreparedListener {
            it.start()
            // A duration of -1 or 0 keeps the length taken from the resource when preparing began.
            publish(state.copy(playingState = PlayingState.PLAYING, trackLengthMillis = it.duration.takeIf { d -> d > 0 } ?: state.trackLengthMillis))
            handler.post(positionPoller)
        }
        player.setOnBufferingUpdateListener { _, percent -> publish(state.copy(bufferingPercentage = percent)) }
        player.setOnCompletionListener { trackCompleted(point, audio) }
        player.setOnErrorListener { _, what, extra ->
            logError("Playback error $what/$extra for ${audio.url}")
            stop()
            // Returning true marks the error as handled, so the completion listener is not called
            // afterwards.
            true
        }

        lifecycleScope.launch {
            try {
                audio.setResourceInMediaPlayer(player, this@AudioPlayerService)
                // Another station may have been started meanwhile; this player is released then.
                if (player === mediaPlayer) player.prepareAsync()
            } catch (e: Exception) {
                logError("Cannot play ${audio.url}", e)
                if (player === mediaPlayer) stop()
            }
        }
    }

    /** Only the full audio file finishes a station; a preview does not. */
    private fun trackCompleted(point: PointWithTour, audio: AudioResource) {
        handler.removeCallbacks(positionPoller)
        // The position is set to the full length so the progress fraction reads 1.0; with an
        // unknown length the position becomes 0.
        publish(state.copy(playingState = PlayingState.COMPLETED, currentPositionMillis = state.trackLengthMillis ?: 0))
        releasePlayer()
        if (audio == point.point.audioFile()) {
            FinishedTourPointsStore(this).setFinished(point.tourId, point.id)
            AutoPlayService.notifyFinishedStationsChangedForTour(point.tourId)
        }
        // Keeps running when a new station was requested meanwhile (a newer start id).
        stopSelf(lastStartId)
    }

    fun seekTo(millis: Int) {
        val player = mediaPlayer ?: return
        if (state.playing || state.playingState == PlayingState.PAUSED) {
            player.seekTo(millis)
            publish(state.copy(currentPositionMillis = millis))
        }
    }

    fun stop() {
        releasePlayer()
        publish(AudioPlayerState.stopped)
        stopSelf(lastStartId)
    }

    private fun togglePause() {
        val player = mediaPlayer ?: return
        // Tapping while PREPARING falls into else and stops playback.
        when (state.playingState) {
            PlayingState.PLAYING -> {
                player.pause()
                handler.removeCallbacks(positionPoller)
                publish(state.copy(playingState = PlayingState.PAUSED, currentPositionMillis = player.currentPosition))
            }
            PlayingState.PAUSED -> {
                player.start()
                publish(state.copy(playingState = PlayingState.PLAYING))
                handler.post(positionPoller)
            }
            else -> stop()
        }
    }

    private fun releasePlayer() {
        handler.removeCallbacks(positionPoller)
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onDestroy() {
        releasePlayer()
        publish(AudioPlayerState.stopped)
        // Clears the reference only if it still points at this instance.
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private const val POSITION_INTERVAL_MILLIS = 500L

        private var instance: AudioPlayerService? = null
        private var requestedPoint: PointWithTour? = null

        /**
         * Starts as stopped, and publish never stores null, so the !! in the state getter holds.
         */
        val stateLiveData = MutableLiveData(AudioPlayerState.stopped)

        val state: AudioPlayerState
            get() = stateLiveData.value!!

        /**
         * Null while the service does not exist; callers must check it before calling seekTo or
         * stop.
         */
        val controller: AudioPlayerService?
            get() = instance

        /**
         * Uses setValue, so it must run on the main thread.
         */
        private fun publish(newState: AudioPlayerState) {
            stateLiveData.value = newState
        }

        fun play(point: PointWithTour, context: Context) {
            // onStartCommand picks this point up; a second play before that replaces it, so only
            // the latest request plays.
            requestedPoint = point
            context.startService(Intent(context, AudioPlayerService::class.java))
        }

        fun togglePlaying(context: Context, point: PointWithTour) {
            val player = instance
            // The same point in an active state (PREPARING, PLAYING or PAUSED) toggles pause; any
            // other point or state starts over. For example, tapping a PAUSED station resumes it,
            // and tapping a different station plays that one.
            if (player != null && state.playingState.active && state.currentPoint?.id == point.id) {
                player.togglePause()
            } else {
                play(point, context)
            }
        }
    }
}
