/*
 * Immutable snapshot of the audio player that AudioPlayerService publishes; its getters turn
 * milliseconds into display text and a progress fraction.
 */
package com.selvivan.audioplayer

import com.selvivan.resource.AudioResource
import com.selvivan.tour.FullTourPoint
import com.selvivan.tour.PointWithTour

data class AudioPlayerState(
    val currentPoint: PointWithTour?,
    val playingState: PlayingState,
    val trackLengthMillis: Int? = null,
    val currentPositionMillis: Int = 0,
    val bufferingPercentage: Int? = null
) {
    /**
     * Milliseconds become whole seconds first, so 59999 ms shows as 59 seconds.
     */
    val currentPositionFormatted: String
        get() = AudioResource.formatAsMinutes(currentPositionMillis / 1000)

    val trackLengthFormatted: String?
        get() = trackLengthMillis?.let { AudioResource.formatAsMinutes(it / 1000) }

    /**
     * 30000 of 120000 ms gives 0.25; an unknown or zero length gives 0.0 instead of dividing by
     * zero.
     */
    val currentPositionFraction: Double
        get() = trackLengthMillis?.takeIf { it > 0 }?.let { currentPositionMillis.toDouble() / it } ?: 0.0

    val preparing: Boolean
        get() = playingState == PlayingState.PREPARING

    val playing: Boolean
        get() = playingState == PlayingState.PLAYING

    val playingOrBuffering: Boolean
        get() = playingState.playingOrBuffering

    /**
     * Points are matched by id, and any other point always reads STOPPED.
     */
    fun playingStateForPoint(point: FullTourPoint): PlayingState =
        if (currentPoint?.id == point.id) playingState else PlayingState.STOPPED

    companion object {
        val stopped = AudioPlayerState(null, PlayingState.STOPPED)
    }
}
