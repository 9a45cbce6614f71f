/*
 * Ranks suppression levels, each carrying a dBFS threshold that rises 6 dB per step from LOW.
 */
package com.calbetro.rtc

enum class AppNoiseSuppressionLevel(internal val thresholdDbfs: Float) {
    /**
     * Negative infinity lies below every finite threshold.
     */
    OFF(Float.NEGATIVE_INFINITY),
    LOW(-60f),
    MODERATE(-54f),
    HIGH(-48f),
    VERY_HIGH(-42f);
}
