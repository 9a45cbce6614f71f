package com.calbetro.rtc

/** Connection statistics sample with the overall network quality. */
data class AppStats(
    val rttMs: Int,
    val uploadLoss: Float,
    val downloadLoss: Float,
    val uploadBitrate: Int,
    val downloadBitrate: Int,
    val quality: AppNetworkQuality,
)
