/*
 * Resumes the coroutine awaiting WebRTC stats with the report once the collector delivers it.
 */
package com.calbetro.rtc

import kotlinx.coroutines.CancellableContinuation

import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

internal class RtcStatsCallback2(
    private val cont: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        // Cancellation needs no cleanup here.
        cont.resume(report) {}
    }
}
