package com.calbetro.rtc

/**
 * Decides when viewers' "no picture" reports justify a codec fallback: the only viewer's report,
 * or reports from two different viewers within a minute. One viewer with a bad decoder in a
 * bigger room is not enough.
 */
internal class ViewerReports {
    /** viewer uid -> time of its last report. */
    private val lastReport = HashMap<String, Long>()

    fun onReport(nowMs: Long, viewer: String, remoteCount: Int): Boolean {
        lastReport[viewer] = nowMs
        lastReport.values.removeAll { nowMs - it > WINDOW_MS }
        return lastReport.size >= minOf(2, remoteCount.coerceAtLeast(1))
    }

    fun clear() = lastReport.clear()

    private companion object {
        const val WINDOW_MS = 60_000L
    }
}
