package com.calbetro.rtc

/**
 * Per-frame video processor on the local camera. Returning the same frame instance means the
 * frame is unchanged.
 */
fun interface AppVideoProcessor {
    fun process(frame: AppVideoFrame): AppVideoFrame
}
