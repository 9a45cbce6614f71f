package com.calbetro.rtc

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteTrackPublication
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import livekit.org.webrtc.RTCStatsReport
import org.json.JSONObject

class AppEngine(
    private val appContext: Context,
    val eventHandler: AppEventHandler?,
    room: Room,
    private val options: AppEngineOptions,
) {

    val room = room
    val users = linkedMapOf<String, AppRemoteUser>()
    private val remoteViews = LinkedHashSet<AppVideoView>()

    @Volatile var joinToken: String? = null

    private var videoConfig: AppVideoConfig = options.videoConfig
    private val encoderWatchdog = EncoderWatchdog()
    private val viewerReports = ViewerReports()
    private val fallbackGate = FallbackGate()
    private val noFrameSince = HashMap<String, Long>()
    private val lastReportSent = HashMap<String, Long>()
    private var watchedRtc: Any? = null
    /** Codec per remote publisher — sent along with the no-picture report. */
    private val remoteCodec = HashMap<String, String>()
    private val reportedOutcomes = HashSet<String>()
    private var healthySince = -1L

    /** Uids whose remote video is switched off. */
    private val videoDisabled = HashSet<String>()

    /**
     * Clears all per-session state, so a new session can report each outcome and fall back again.
     */
    private fun resetCodecRecovery() {
        fallbackGate.reset()
        viewerReports.clear()
        encoderWatchdog.pause()
        watchedRtc = null
        noFrameSince.clear()
        lastReportSent.clear()
        remoteCodec.clear()
        reportedOutcomes.clear()
        healthySince = -1L
    }

    /** One device report per codec+outcome rule per session. */
    private fun reportDevice(
        outcome: String,
        codec: String,
        encoderName: String?,
        fromCodec: String? = null,
        toCodec: String? = null,
    ) {
        // The key is outcome plus codec, so a repeated rule for the same codec is dropped until
        // resetCodecRecovery clears the set.
        if (!reportedOutcomes.add("$outcome:$codec")) return
        DeviceTelemetry.report(joinToken, outcome, codec, encoderName, fromCodec, toCodec)
    }

    private fun encoderNameFor(codec: String): String? =
        CalbeTroVideoEncoderFactory.findHardwareEncoder(mimeOfCodec(codec))?.name

    /** Re-apply our defaults on the LOCAL participant for the next republish. */
    private fun refreshPublishDefaults() {
        try {
            val ro = roomOptions(options.copy(videoConfig = videoConfig))
            // A null default keeps the participant's current value. Failures are swallowed.
            room.localParticipant.videoTrackCaptureDefaults =
                ro.videoTrackCaptureDefaults ?: room.localParticipant.videoTrackCaptureDefaults
            room.localParticipant.videoTrackPublishDefaults =
                ro.videoTrackPublishDefaults ?: room.localParticipant.videoTrackPublishDefaults
        } catch (_: Throwable) {
        }
    }

    private val currentCodec: String
        get() = resolveCodec(videoConfig.codec)

    /**
     * Encoder reported a failure: the conversion runs immediately.
     * It has to be OUR encoder's codec though.
     */
    private fun onEncoderFailure(codec: String, detail: String) {
        localVideoTrack ?: return
        // Only failures of the codec we currently publish trigger recovery.
        if (!codec.equals(currentCodec, ignoreCase = true)) return
        debug("video encoder failure codec=$codec $detail")
        Diagnostics.problem("encoder_error")
        fallBack("encoder_error")
    }

    /** Sample OUR outbound encoder stats and feed the watchdog. */
    private fun watchLocalEncoder(report: RTCStatsReport?) {
        val local = room.localParticipant
        val ourTrack = localVideoTrack as? LocalVideoTrack
        val publication = ourTrack?.let { t ->
            local.videoTrackPublications.firstOrNull { it.second === t }?.first
        }
        // A missing or muted publication stops sampling. It also restarts the health window, so a
        // later unmute needs a fresh 20 s.
        if (ourTrack == null || publication == null || publication.muted) {
            encoderWatchdog.pause()
            watchedRtc = null
            healthySince = -1L
            return
        }
        val now = System.currentTimeMillis()

        // A new publication means a fresh encoder with zeroed counters.
        val rtc = runCatching { ourTrack.rtcTrack }.getOrNull()
        // Compared by identity. A different rtc track restarts the watchdog and the health window,
        // because the old counters no longer apply.
        if (rtc !== watchedRtc) {
            watchedRtc = rtc
            encoderWatchdog.reset(now)
            healthySince = -1L
        }

        // Without outbound video stats the watchdog gets no sample this round.
        val outbound = report?.statsMap?.values
            ?.filter {
                it.type == "outbound-rtp" &&
                    (it.members["kind"] ?: it.members["mediaType"]) == "video"
            }
            ?.takeIf { it.isNotEmpty() }
            ?: return

        // Sums over every outbound video stream of the report. A counter that is missing or not a
        // number counts as 0.
        fun sum(key: String): Long =
            outbound.sumOf { (it.members[key] as? Number)?.toLong() ?: 0L }

        val sample = EncoderSample(
            atMs = now,
            framesEncoded = sum("framesEncoded"),
            keyFramesEncoded = sum("keyFramesEncoded"),
            framesSent = sum("framesSent"),
        )
        val fallbackReason = encoderWatchdog.onSample(sample)

        if (fallbackReason != null) {
            healthySince = -1L
            debug(
                "video encoder unhealthy: frames=${sample.framesEncoded} " +
                    "keyFrames=${sample.keyFramesEncoded} sent=${sample.framesSent}",
            )
            fallBack(fallbackReason)
            return
        }

        // Encoding visibly healthy (real key frames out) for 20 s → record
        // that this codec works on this device.
        if (sample.keyFramesEncoded > 0 && sample.framesEncoded > 0) {
            if (healthySince < 0) healthySince = now
            // healthySince marks the first healthy sample of an unbroken run. For example, healthy
            // from 1000 reports "ok" at 21000 or later, and reportDevice keeps it to once.
            if (now - healthySince >= 20000L) {
                val codec = currentCodec
                reportDevice("ok", codec, encoderNameFor(codec))
            }
        }
    }

    private fun fallBack(reason: String) = launchSafely {
        // Nothing to recover without our local camera track.
        val ourTrack = localVideoTrack as? LocalVideoTrack ?: return@launchSafely

        // The gate allows one recovery per session. Later reasons are only logged.
        if (!fallbackGate.tryAcquire()) {
            debug("codec recovery already used in this session; $reason ignored")
            return@launchSafely
        }

        val codec = currentCodec
        val mime = mimeOfCodec(codec)
        val sick = CalbeTroVideoEncoderFactory.findHardwareEncoder(mime)
        val from = "$codec:" + (if (sick != null) "hw" else "sw")
        val to: String
        // A bad hardware encoder is recorded and software is forced for both this codec and VP8.
        // Without hardware, video is switched off in the config instead.
        if (sick != null) {
            // Remember the hardware encoder as bad on this device and force
            // software encoders for this codec and for VP8.
            CodecMemory.rememberBad(appContext, mime, sick.name)
            CalbeTroVideoEncoderFactory.forceSoftware(mime)
            CalbeTroVideoEncoderFactory.forceSoftware("video/x-vnd.on2.vp8")
            to = "vp8:sw"
        } else {
            // No hardware encoder in use: drop to a single stream.
            videoConfig = videoConfig.copy(enabled = false)
            to = "$from:single"
        }
        debug("codec recovery: $from -> $to reason=$reason")
        Diagnostics.problem("fallback")
        // toCodec is "vp8" only when a hardware encoder was replaced. Otherwise the codec stays
        // the same.
        reportDevice("fallback", codec, sick?.name, codec, if (sick != null) "vp8" else codec)

        // Apply the new defaults before republishing.
        val ro = roomOptions(options.copy(videoConfig = videoConfig))
        val lp = room.localParticipant
        lp.videoTrackCaptureDefaults = ro.videoTrackCaptureDefaults ?: lp.videoTrackCaptureDefaults
        lp.videoTrackPublishDefaults = ro.videoTrackPublishDefaults ?: lp.videoTrackPublishDefaults

        // Republish the camera with the new encoding.
        republishCamera(ourTrack)
        notifyLocalVideoChanged()
        eventHandler?.onVideoCodecFallback(from, to, reason)
    }

    /**
     * Tells a publisher when its shown, subscribed video has had no frames
     * for a while, at most once per 20 s per publisher.
     */
    private fun reportUndecodableVideo(remote: List<AppRemoteStats>) {
        val now = System.currentTimeMillis()
        val shown = remoteViews.filter { it.isShown }.mapNotNull { it.boundUid }.toSet()

        for (user in users.values) {
            val uid = user.uid
            val pub = user.raw.videoTrackPublications.firstOrNull()?.first
                as? RemoteTrackPublication
            val eligible = pub != null && pub.subscribed && !pub.muted &&
                uid in shown && uid !in videoDisabled
            // A publisher with no stats entry counts as 0 fps.
            val fps = remote.firstOrNull { it.uid == uid }?.videoFps ?: 0

            // Any sample that is ineligible or shows frames restarts that publisher's no-frame
            // timer.
            if (!eligible || fps > 0) {
                noFrameSince.remove(uid)
                continue
            }
            val since = noFrameSince.getOrPut(uid) { now }
            // A report needs more than 6000 ms without frames. For example, no frames since 0
            // means the earliest report comes after 6000.
            if (now - since <= 6000L) continue
            // A uid not yet reported reads as 0, so its first report passes. After that, reports
            // go out at least 20000 ms apart.
            if (now - (lastReportSent[uid] ?: 0L) < 20000L) continue
            lastReportSent[uid] = now

            val payload = JSONObject().apply {
                put("v", 1); put("t", "no_frames")
                // The codec is sent empty when it is unknown for this uid.
                put("codec", remoteCodec[uid] ?: "")
            }
            debug("video from uid=$uid has no picture for ${(now - since) / 1000}s; reporting to the sender")
            launchSafely {
                room.localParticipant.publishData(
                    payload.toString().toByteArray(Charsets.UTF_8),
                    DataPublishReliability.RELIABLE,
                    "_al.vq",
                    listOf(Participant.Identity(uid)),
                )
            }
        }
    }

    /** Handles internal data messages on the _al.vq topic. */
    internal fun onInternalData(
        topic: String?,
        data: ByteArray,
        participant: RemoteParticipant?,
    ) {
        if (topic != "_al.vq" || participant == null) return
        // Undecodable or non-JSON payloads are ignored.
        val json = runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrElse { return }
        when (json.optString("t")) {
            "no_frames" -> {
                // The decision is made on the publisher side.
                localVideoTrack ?: return
                val viewer = participant.identity?.value ?: return
                debug("viewer uid=$viewer reports no picture (codec=${json.optString("codec")})")
                Diagnostics.problem("no_frames")
                val codec = currentCodec
                reportDevice("viewers_cannot_decode", codec, encoderNameFor(codec))
                // Fallback happens only when viewerReports accepts this report, given the current
                // count of remote participants.
                if (viewerReports.onReport(System.currentTimeMillis(), viewer, room.remoteParticipants.size)) {
                    fallBack("viewers_cannot_decode")
                }
            }
        }
    }
}
