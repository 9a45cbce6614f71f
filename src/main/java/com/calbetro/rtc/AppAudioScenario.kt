/*
 * Distinguishes the CALL and MEDIA audio scenarios, with no behavior attached here.
 */
package com.calbetro.rtc

enum class AppAudioScenario {
    CALL,
    MEDIA,
}
