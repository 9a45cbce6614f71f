/*
 * Resumes a suspended coroutine that is waiting for WebRTC stats, handing it the report once the
 * collector delivers it.
 */
package com.calbetro.rtc

import kotlinx.coroutines.CancellableContinuation
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

/** Resumes a waiting stats request with the delivered report. */
internal class TrackStatsCallback(
  continuation: CancellableContinuation<RTCStatsReport>,
) : RTCStatsCollectorCallback {
  private val cont = continuation

  override fun onStatsDelivered(rtcStatsReport: RTCStatsReport) {
    // If the coroutine was already cancelled, the report is discarded and the empty handler runs.
    cont.resume(rtcStatsReport, onCancellation = { _: Throwable -> })
  }
}
