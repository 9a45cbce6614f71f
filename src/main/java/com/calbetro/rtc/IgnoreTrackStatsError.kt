package com.calbetro.rtc

/**
 * Used as an error callback. Every throwable is swallowed and nothing is rethrown.
 */
internal object IgnoreTrackStatsError : (Throwable) -> Unit {
    override fun invoke(it: Throwable) {
        // Stats errors are ignored.
    }
}
