/*
 * Turns fallback on after poor samples span enterMs and off after good samples span exitMs.
 * onSample returns true or false only on those switches and null otherwise.
 */
package com.calbetro.rtc

internal class FallbackPolicy(
    private val enterMs: Long = 4_000L,
    private val exitMs: Long = 10_000L,
) {
    var active = false
        private set

    /** Start of the current poor or good streak, or -1 when there is none. */
    private var poorSince = -1L
    private var goodSince = -1L

    /**
     * With the defaults, poor samples at 0 and 4,000 ms return true at 4,000. A later good streak
     * must then span 10,000 ms before false is returned.
     */
    fun onSample(nowMs: Long, poor: Boolean, good: Boolean): Boolean? {
        if (poor) {
            goodSince = -1L
            if (poorSince < 0L) poorSince = nowMs
            if (!active && nowMs - poorSince >= enterMs) {
                active = true
                return true
            }
        } else if (good) {
            poorSince = -1L
            if (goodSince < 0L) goodSince = nowMs
            if (active && nowMs - goodSince >= exitMs) {
                active = false
                return false
            }
        } else {
            // A sample that is neither poor nor good ends both streaks, so their timing restarts.
            poorSince = -1L
            goodSince = -1L
        }
        return null
    }

    /**
     * Clears the active flag and both streaks.
     */
    fun reset() {
        active = false
        poorSince = -1L
        goodSince = -1L
    }

    companion object {
        const val POOR_LOSS = 0.10f

        fun isPoor(q: AppNetworkQuality, loss: Float): Boolean =
            q == AppNetworkQuality.POOR || q == AppNetworkQuality.LOST || loss > POOR_LOSS

        /**
         * Loss above 0.05 but not above 0.10, with good quality, is neither poor nor good.
         */
        fun isGood(q: AppNetworkQuality, loss: Float): Boolean =
            (q == AppNetworkQuality.EXCELLENT || q == AppNetworkQuality.GOOD) && loss <= 0.05f
    }
}
