package com.selvivan.audioplayer

/**
 * active: a track is loaded (the players show it); playingOrBuffering: sound is playing or about to.
 */
enum class PlayingState(val active: Boolean, val playingOrBuffering: Boolean) {
    STOPPED(false, false),
    PREPARING(true, true),
    PLAYING(true, true),
    PAUSED(true, false),
    COMPLETED(false, false)
}
