package com.calbetro.rtc

/** Active-speaker sample: participant uid and audio level. */
data class AppSpeaker(val uid: String, val level: Float)
