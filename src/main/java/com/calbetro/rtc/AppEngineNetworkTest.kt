package com.calbetro.rtc

import io.livekit.android.ConnectOptions
import io.livekit.android.room.Room
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import livekit.org.webrtc.RTCStatsReport

/**
 * Connects the probe room, then samples its connection quality and the
 * publisher and subscriber RTC stats once per second for five seconds.
 */
internal suspend fun AppEngine.connectTest(probe: Room, serverUrl: String, token: String): AppNetworkTestResult {
    probe.connect(serverUrl, token, ConnectOptions(false))
    // -1 stays when no stats ever report a value.
    var rtt = -1
    var jitter = -1
    var outSent = 0L
    var outLost = 0L
    var inRecv = 0L
    var inLost = 0L
    val qualities = mutableListOf<AppNetworkQuality>()

    // Five samples, one second apart
    for (i in 0..4) {
        delay(1000)
        qualities.add(qualityOf(probe.localParticipant.connectionQuality))
        for (publisher in listOf(true, false)) {
            @Suppress("TooGenericExceptionCaught")
            val report = suspendCancellableCoroutine<RTCStatsReport?> { cont ->
                try {
                    if (publisher) {
                        probe.getPublisherRTCStats { report ->
                            // report func that resumes the continuation
                            cont.resume(report)
                        }
                    } else {
                        probe.getSubscriberRTCStats { report ->
                            // report func that resumes the continuation
                            cont.resume(report)
                        }
                    }
                } catch (e: Throwable) {
                    // If the stats call throws, resume with null so this sample is skipped instead
                    // of the coroutine waiting forever.
                    cont.resume(null) {}
                }
            }
            report?.statsMap?.values?.forEach { st ->
                val m = st.members
                when (st.type) {
                    "inbound-rtp" -> {
                        inRecv = (m["packetsReceived"] as? Number)?.toLong() ?: inRecv
                        inLost = (m["packetsLost"] as? Number)?.toLong() ?: inLost
                        (m["jitter"] as? Double)?.let { jitter = (it * 1000).toInt() }
                    }
                    "outbound-rtp" -> {
                        outSent = (m["packetsSent"] as? Number)?.toLong() ?: outSent
                    }
                    "remote-inbound-rtp" -> {
                        // The remote end reports loss on what we sent, so this counts as upload
                        // loss.
                        outLost = (m["packetsLost"] as? Number)?.toLong() ?: outLost
                    }
                    "candidate-pair" -> {
                        // Only the succeeded pair's RTT is used, converted from seconds to ms,
                        // e.g. 0.045 becomes 45.
                        if (m["state"] == "succeeded") {
                            (m["currentRoundTripTime"] as? Double)?.let { rtt = (it * 1000).toInt() }
                        }
                    }
                }
            }
        }
    }
    // Uses the highest ordinal among known samples. With no known sample the result is UNKNOWN.
    val quality = qualities.filter { it != AppNetworkQuality.UNKNOWN }
        .maxByOrNull { it.ordinal } ?: AppNetworkQuality.UNKNOWN
    // Packet counters are cumulative, so the last values seen give the whole-run ratio, e.g. 1000
    // sent and 100 lost gives 0.1. That is not above 0.1, so it does not force POOR. A zero total
    // yields 0 rather than dividing by zero.
    val upLoss = if (outSent > 0) outLost.toFloat() / outSent else 0f
    val downLoss = if (inRecv + inLost > 0) inLost.toFloat() / (inRecv + inLost) else 0f
    return AppNetworkTestResult(
        if (upLoss > 0.1f && quality.ordinal < AppNetworkQuality.POOR.ordinal) {
            AppNetworkQuality.POOR
        } else {
            quality
        },
        if (downLoss > 0.1f && quality.ordinal < AppNetworkQuality.POOR.ordinal) {
            AppNetworkQuality.POOR
        } else {
            quality
        },
        rtt,
        jitter,
        upLoss,
        downLoss,
    )
}
