package com.calbetro.rtc

// Encoder counters sampled at one poll instant.
data class EncoderSample(
    val atMs: Long,
    val framesEncoded: Long,
    val keyFramesEncoded: Long,
    val framesSent: Long,
)
