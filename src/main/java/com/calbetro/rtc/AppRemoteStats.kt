/*
 * Immutable per-uid sample of video fps, size and freezes, plus video and audio packet loss and
 * audio jitter.
 */
package com.calbetro.rtc

data class AppRemoteStats(
    val uid: String,
    val videoFps: Int,
    val videoWidth: Int,
    val videoHeight: Int,
    val videoFreezeCount: Int,
    val videoPacketsLost: Long,
    val audioPacketsLost: Long,
    val audioJitterMs: Int,
)
