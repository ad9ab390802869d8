/*
 * active marks states with a session to pause or resume; playingOrBuffering marks PREPARING and
 * PLAYING.
 */
package com.selvivan.audioplayer

enum class PlayingState(val active: Boolean, val playingOrBuffering: Boolean) {
    STOPPED(false, false),
    PREPARING(true, true),
    PLAYING(true, true),
    PAUSED(true, false),
    COMPLETED(false, false)
}
