package com.calbetro.rtc

/**
 * Video codec available on the current device, with whether it is hardware-backed
 * and whether it can encode and decode.
 */
data class AppVideoCodecCapability(
    val mime: String,
    val hardware: Boolean,
    val encoder: Boolean,
    val decoder: Boolean,
)
