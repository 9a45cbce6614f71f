/*
 * Holds microphone processing settings as an immutable value with defaults, and derives which
 * noise suppression mode takes effect.
 */
package com.calbetro.rtc

data class AppAudioOptions(
    val echoCancellation: Boolean = true,
    val noiseSuppression: Boolean = true,
    val autoGainControl: Boolean = true,
    val preferHardwareEffects: Boolean = false,
    val micGain: Int = 100,
    val noiseSuppressionLevel: AppNoiseSuppressionLevel = AppNoiseSuppressionLevel.LOW,
    val agcTargetLevelDbfs: Int = 0,
    val noiseSuppressionMode: AppNoiseSuppression = AppNoiseSuppression.STANDARD,
) {
    /**
     * Returns OFF whenever noiseSuppression is false, whatever noiseSuppressionMode holds. For
     * example, false with STANDARD yields OFF.
     */
    val effectiveNoiseSuppression: AppNoiseSuppression
        get() = if (noiseSuppression) noiseSuppressionMode else AppNoiseSuppression.OFF
}
