/*
 * Names four audio routes; no priority or behavior is defined for them here.
 */
package com.calbetro.rtc

enum class AppAudioRoute {
    BLUETOOTH,
    WIRED_HEADSET,
    EARPIECE,
    SPEAKER,
}
