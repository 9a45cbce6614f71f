package com.calbetro.rtc

/**
 * Music playback state.
 */
enum class AppMusicState { STOPPED, PLAYING, PAUSED }
