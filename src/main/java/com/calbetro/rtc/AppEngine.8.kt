package com.calbetro.rtc

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class AppEngine(
    context: Context,
    appId: String,
    eventHandler: AppEventHandler?,
    options: AppEngineOptions,
) {

    private val micGain = MicProcessor()
    val room: Room
    private val scope: CoroutineScope
    private val eventHandler: AppEventHandler? = eventHandler
    private val users = linkedMapOf<String, AppRemoteUser>()
    private val options: AppEngineOptions = options
    val publishedCodec: String get() = resolveCodec(options.video.codec)

    private var lastDiagStatsAt = 0L
    private var lastLocalRtc: livekit.org.webrtc.VideoTrack? = null
    private var lastLocalTrack: VideoTrack? = null
    private var lastQuality: AppVideoQualityInfo? = null
    private var lastVideoBytes = 0L

    fun setMicGain(percent: Int) {
        // Gain is limited to 0–400 percent.
        micGain.gainPercent = percent.coerceIn(0, 400)
    }

    val micGainPercent: Int
        get() = micGain.gainPercent

    private var noiseLevel: AppNoiseSuppressionLevel? = null

    fun setNoiseSuppressionLevel(level: AppNoiseSuppressionLevel) {
        micGain.gateThresholdDbfs = level.thresholdDbfs
        noiseLevel = level
    }

    fun getNoiseSuppressionLevel(): AppNoiseSuppressionLevel? = noiseLevel

    fun setAgcTargetLevel(dbfs: Int) {
        // The AGC target is limited to -40…0 dBFS.
        micGain.agcTargetDbfs = dbfs.coerceIn(-40, 0)
    }

    val agcTargetLevelDbfs: Int
        get() = micGain.agcTargetDbfs

    @Volatile
    private var isJoined = false
    private var statsJob: Job? = null
    private fun userFor(p: RemoteParticipant): AppRemoteUser =
        users.getOrPut(p.identity?.value.orEmpty()) { AppRemoteUser(p) }

    // ── 2-second stats poll + fallbacks ─────────────────────
    private fun startStats() {
        // Cancels any earlier poll so only one loop updates the shared baselines.
        statsJob?.cancel()
        statsJob = scope.launch {
            var prevAt = System.currentTimeMillis()
            var prevOutSent = 0L; var prevOutLost = 0L
            var prevInRecv = 0L; var prevInLost = 0L
            var prevBytesOut = 0L; var prevBytesIn = 0L

            while (isActive && isJoined()) {
                // The delay runs before the first read, so the first stats arrive about 2 s after
                // the start.
                delay(2000)
                try {
                    // Publisher report first, then subscriber; totals sum every
                    // RTP stream found in both reports.
                    val reports = listOf(rtcStats(true), rtcStats(false))

                    // Stays -1 when no succeeded candidate pair reports a round-trip time. If
                    // several pairs match, the last one wins.
                    var rtt = -1
                    var outSent = 0L; var outLost = 0L
                    var inRecv = 0L; var inLost = 0L
                    var bytesOut = 0L; var bytesIn = 0L
                    for (s in reports.flatMap { it?.statsMap?.values.orEmpty() }) {
                        val m = s.members
                        when (s.type) {
                            "outbound-rtp" -> {
                                outSent += (m["packetsSent"] as? Number)?.toLong() ?: 0
                                bytesOut += (m["bytesSent"] as? Number)?.toLong() ?: 0
                            }
                            "remote-inbound-rtp" -> outLost += (m["packetsLost"] as? Number)?.toLong() ?: 0
                            "inbound-rtp" -> {
                                inRecv += (m["packetsReceived"] as? Number)?.toLong() ?: 0
                                inLost += (m["packetsLost"] as? Number)?.toLong() ?: 0
                                bytesIn += (m["bytesReceived"] as? Number)?.toLong() ?: 0
                            }
                            "candidate-pair" -> if (m["state"] == "succeeded" && m["currentRoundTripTime"] != null) {
                                // The report gives seconds, so 0.085 becomes 85 ms.
                                rtt = ((m["currentRoundTripTime"] as Double) * 1000).toInt()
                            }
                        }
                    }
                    val now = System.currentTimeMillis()
                    // Clamped to at least 0.5 s so that back-to-back ticks or a backwards clock
                    // step cannot divide by zero or inflate the bitrate. For example, 500,000 new
                    // bytes over 2 s gives 2,000,000 bps.
                    val dt = (((now - prevAt) / 1000.0).coerceAtLeast(0.5))

                    // Clamped at zero so a counter that restarts lower, such as a new stream,
                    // gives no traffic for that tick rather than a negative value.
                    val dOutSent = (outSent - prevOutSent).coerceAtLeast(0)
                    val dOutLost = (outLost - prevOutLost).coerceAtLeast(0)
                    val dInRecv = (inRecv - prevInRecv).coerceAtLeast(0)
                    val dInLost = (inLost - prevInLost).coerceAtLeast(0)
                    val dBytesOut = (bytesOut - prevBytesOut).coerceAtLeast(0)
                    val dBytesIn = (bytesIn - prevBytesIn).coerceAtLeast(0)

                    // Loss is lost / (sent + lost) for this interval, so 95 sent and 5 lost gives
                    // 0.05. An idle interval reports 0.
                    val stats = AppStats(
                        rttMs = rtt,
                        uploadLoss = if (dOutSent + dOutLost > 0) dOutLost.toFloat() / (dOutSent + dOutLost) else 0f,
                        downloadLoss = if (dInRecv + dInLost > 0) dInLost.toFloat() / (dInRecv + dInLost) else 0f,
                        uploadBitrate = (dBytesOut * 8 / dt).toInt(),
                        downloadBitrate = (dBytesIn * 8 / dt).toInt(),
                        quality = qualityOf(room.localParticipant.connectionQuality),
                    )
                    // Baselines start at zero, so the first tick's deltas are the totals
                    // accumulated since the streams began.
                    prevOutSent = outSent; prevOutLost = outLost
                    prevInRecv = inRecv; prevInLost = inLost
                    prevBytesOut = bytesOut; prevBytesIn = bytesIn
                    prevAt = now

                    eventHandler?.onStats(stats)
                    // Stats snapshot in the debug log, at most every 10 s.
                    if (now - lastDiagStatsAt >= 10_000L) {
                        // Starts at 0, so the first tick always logs.
                        lastDiagStatsAt = now
                        debug("stats rtt=${stats.rttMs}ms up=${stats.uploadBitrate / 1000}kbps " +
                            "down=${stats.downloadBitrate / 1000}kbps lossUp=${(stats.uploadLoss * 100).toInt()}% " +
                            "lossDown=${(stats.downloadLoss * 100).toInt()}% quality=${stats.quality} " +
                            "remotes=${room.remoteParticipants.size}")
                    }

                    applyFallbacks(stats)

                    val videoTrack = localVideoTrack
                    // Clearing the baselines means a later track starts measuring from zero.
                    if (videoTrack == null) {
                        lastQuality = null
                        lastVideoBytes = 0L
                    } else {
                        // The publisher report comes first in the list, so index 0 holds the local
                        // outbound streams.
                        reportLocalQuality(reports[0], dt)
                    }
                    // Report local track swaps, including a new underlying RTC
                    // track behind the same LiveKit track.
                    val videoChanged = localVideoTrack !== lastLocalTrack ||
                        localVideoTrack?.rtcTrack !== lastLocalRtc
                    if (videoChanged) notifyLocalVideoChanged()

                    // ── remote stats ────────────────────────────────
                    val remoteStats = users.values.mapNotNull { remoteStatsFor(it) }
                    if (remoteStats.isNotEmpty()) eventHandler?.onRemoteStats(remoteStats)
                    watchStalls(remoteStats)
                    reportUndecodableVideo(remoteStats)
                    watchLocalEncoder(reports[0])
                } catch (_: Throwable) {
                    // stats collection is best-effort; never crash the poll
                }
            }
        }
    }
}
