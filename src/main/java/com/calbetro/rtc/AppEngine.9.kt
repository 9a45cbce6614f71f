package com.calbetro.rtc

import io.livekit.android.room.track.Track
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.suspendCancellableCoroutine
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

class AppEngine(
    internal val eventHandler: AppEventHandler?,
) {

    private var lastQuality: AppVideoQualityInfo? = null

    private var lastVideoBytes: Long = 0L

    private var videoConfig: AppVideoConfig = AppVideoConfig()

    private var lastAvailableOutKbps: Int = -1

    // ── Video quality state ─────────────────────────────────────────────────

    /** Reads local outbound video stats and fires
     *  [AppEventHandler.onVideoQualityChanged] when the quality changes. */
    private fun reportLocalQuality(report: RTCStatsReport?, secs: Double) {
        val map = report?.statsMap ?: return
        val out = map.values.filter {
            it.type == "outbound-rtp" &&
                (it.members["kind"] ?: it.members["mediaType"]) == "video"
        }
        if (out.isEmpty()) return
        // Uplink estimate: WebRTC's own availableOutgoingBitrate.
        val available = map.values
            .filter { it.type == "candidate-pair" && it.members["nominated"] == true }
            .mapNotNull { (it.members["availableOutgoingBitrate"] as? Number)?.toInt() }
            .maxOrNull()
        // The estimate is in bps and is converted to kbps. It is -1 when no nominated pair reports
        // it.
        lastAvailableOutKbps = available?.let { it / 1_000 } ?: -1
        val totalBytes = out.sumOf { (it.members["bytesSent"] as? Number)?.toLong() ?: 0L }
        // The first sample has no earlier byte count, so it reports 0. A shrinking counter counts
        // as 0. Example: 250,000 bytes more over 2.0 s gives 250,000 * 8 / 2.0 / 1000 = 1000 kbps.
        val kbps = if (lastVideoBytes <= 0L) {
            0
        } else {
            ((totalBytes - lastVideoBytes).coerceAtLeast(0L) * 8L / secs / 1000.0).toInt()
        }
        // This is stored before the early return on no active layer, so the next delta always
        // starts from this sample.
        lastVideoBytes = totalBytes
        // Layers with zero fps or zero height are skipped. If none remain, lastQuality stays
        // unchanged.
        val active = out.filter {
            ((it.members["framesPerSecond"] as? Number)?.toDouble() ?: 0.0) > 0.0 &&
                ((it.members["frameHeight"] as? Number)?.toInt() ?: 0) > 0
        }
        val best = active.maxByOrNull { (it.members["frameHeight"] as? Number)?.toInt() ?: 0 } ?: return
        val h = (best.members["frameHeight"] as? Number)?.toInt() ?: 0
        val maxH = resolveVideo(videoConfig).height
        // The RID of the best outbound layer names the simulcast layer; without
        // one, the layer is estimated from the height.
        val layer = when (best.members["rid"] as? String) {
            "f" -> AppVideoLayer.HIGH
            "h" -> AppVideoLayer.MEDIUM
            "q" -> AppVideoLayer.LOW
            else -> when {
                // With maxH 720, heights of 540 and up are HIGH, 288 and up are MEDIUM, and
                // anything lower is LOW.
                h >= maxH * 0.75 -> AppVideoLayer.HIGH
                h >= maxH * 0.40 -> AppVideoLayer.MEDIUM
                else -> AppVideoLayer.LOW
            }
        }
        val info = AppVideoQualityInfo(
            width = (best.members["frameWidth"] as? Number)?.toInt() ?: 0,
            height = h,
            fps = ((best.members["framesPerSecond"] as? Number)?.toDouble() ?: 0.0).toInt(),
            bitrateKbps = kbps,
            layer = layer,
            reason = when (best.members["qualityLimitationReason"] as? String) {
                "bandwidth" -> AppVideoQualityReason.BANDWIDTH
                "cpu" -> AppVideoQualityReason.CPU
                else -> AppVideoQualityReason.NONE
            },
        )
        val prev = lastQuality
        lastQuality = info
        // The first sample only sets the baseline and fires no event.
        if (prev == null) return // first sample — establish baseline, no event
        // Bitrate alone never triggers an event. Frame-rate moves of under 5 fps are ignored to
        // avoid churn.
        val changed = prev.width != info.width || prev.height != info.height ||
            prev.layer != info.layer || prev.reason != info.reason ||
            abs(prev.fps - info.fps) >= 5
        if (changed) {
            debug(
                "video out ${info.width}x${info.height} ${info.fps}fps " +
                    "${info.bitrateKbps}kbps layer=${info.layer} " +
                    "limit=${info.reason} uplinkEstimate=${lastAvailableOutKbps}kbps",
            )
            eventHandler?.onVideoQualityChanged(info)
        }
    }

    // ── Stats helpers ───────────────────────────────────────────────────────

    private suspend fun trackStats(track: Track?): RTCStatsReport? {
        if (track == null) return null
        return suspendCancellableCoroutine<RTCStatsReport?> { cont ->
            try {
                track.getRTCStats(RTCStatsCollectorCallback { cont.resume(it) })
            } catch (_: Throwable) {
                // A throw resumes with null, so the caller gets no report instead of an exception.
                cont.resume(null) { }
            }
        }
    }

    private suspend fun remoteStatsFor(user: AppRemoteUser): AppRemoteStats? {
        val video = user.raw.videoTrackPublications.firstNotNullOfOrNull { it.second }
        val audio = user.raw.audioTrackPublications.firstNotNullOfOrNull { it.second }
        // Null when the user publishes neither video nor audio.
        if (video == null && audio == null) return null
        var fps = 0
        var w = 0
        var h = 0
        var freezes = 0
        var vLost = 0L
        var aLost = 0L
        var jitterMs = 0
        val videoReport = trackStats(video)
        videoReport?.statsMap?.values?.filter { it.type == "inbound-rtp" }?.forEach { stats ->
            val m = stats.members
            // Remember the codec the remote video arrives with.
            (m["codecId"] as? String)?.let { id ->
                (videoReport.statsMap[id]?.members?.get("mimeType") as? String)?.let {
                    remoteCodec[user.uid] = it
                }
            }
            // A missing field keeps the previous value. With several inbound-rtp entries, the last
            // one wins.
            fps = (m["framesPerSecond"] as? Number)?.toInt() ?: fps
            w = (m["frameWidth"] as? Number)?.toInt() ?: w
            h = (m["frameHeight"] as? Number)?.toInt() ?: h
            freezes = (m["freezeCount"] as? Number)?.toInt() ?: freezes
            vLost = (m["packetsLost"] as? Number)?.toLong() ?: vLost
        }
        val audioReport = trackStats(audio)
        audioReport?.statsMap?.values?.filter { it.type == "inbound-rtp" }?.forEach { stats ->
            val m = stats.members
            aLost = (m["packetsLost"] as? Number)?.toLong() ?: aLost
            val jbDelay = (m["jitterBufferDelay"] as? Number)?.toDouble() ?: 0.0
            val jbEmitted = (m["jitterBufferEmittedCount"] as? Number)?.toDouble() ?: 0.0
            // Average jitter-buffer delay per emitted sample, in milliseconds.
            if (jbEmitted > 0.0) {
                // jitterBufferDelay is in seconds. Example: 12.0 s over 300 samples gives 40 ms.
                jitterMs = (jbDelay / jbEmitted * 1000.0).toInt()
            }
        }
        return AppRemoteStats(user.uid, fps, w, h, freezes, vLost, aLost, jitterMs)
    }

    /**
     * Keyed by uid. Each poll overwrites the entry.
     */
    private val remoteCodec = HashMap<String, String>()

}
