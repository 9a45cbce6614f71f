package com.calbetro.rtc

import kotlinx.coroutines.CancellableContinuation

import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

// Resumes the waiting continuation with the delivered stats report.
internal class RtcStatsCallback(
    private val cont: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // The empty lambda is the cancellation handler; a report arriving after cancellation is
        // dropped.
        cont.resume(report) {}
    }
}
