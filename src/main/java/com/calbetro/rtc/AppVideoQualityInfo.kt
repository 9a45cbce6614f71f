package com.calbetro.rtc

/** What the local video is actually sending: size, frame rate, bitrate, layer and what limits it. */
data class AppVideoQualityInfo(
    val width: Int,
    val height: Int,
    val fps: Int,
    val bitrateKbps: Int,
    val layer: AppVideoLayer,
    val reason: AppVideoQualityReason,
)
