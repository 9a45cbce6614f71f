package com.calbetro.rtc

/**
 * Local video enhancement settings. 0 = off.
 */
data class AppVideoEnhance(
    val beauty: Float = 0f,
    val lowLight: Boolean = false,
    val sharpen: Float = 0f,
    val warmth: Float = 0f,
) {
    /** True when no enhancement is enabled. */
    val isNeutral: Boolean
        get() = beauty <= 0f && !lowLight && sharpen <= 0f && warmth == 0f

    companion object {
        /**
         * Preset with half beauty and low-light on; sharpen and warmth stay off, so isNeutral is
         * false.
         */
        val Portrait = AppVideoEnhance(beauty = 0.5f, lowLight = true)
    }
}
