package com.calbetro.rtc

import android.graphics.Bitmap
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.VideoQuality
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.delay
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.VideoSource

public class AppEngine {

    internal val room: Room
    internal val mixer: MusicMixer
    private val micGain: MicProcessor
    internal val users = LinkedHashMap<String, AppRemoteUser>()
    internal var playbackVolume: Int = 100
    private var videoConfig: AppVideoConfig? = null
    private var noiseSuppression = false
    // The processor the app registered on the camera source, plus the track and
    // source it was applied to, for reapplication on change and idempotency.
    private var videoProcessor: AppVideoProcessor? = null
    private var appliedProcessorTrack: VideoTrack? = null
    private var appliedSource: VideoSource? = null
    // Built-in color enhancement as a first stage of the processor chain, live-tunable
    // through setVideoEnhance and combinable with a custom AppVideoProcessor.
    private var enhanceFilter: AppVideoFilters? = null

    // Caps the sender's encodings at newMax bps: a single encoding takes newMax,
    // simulcast layers are scaled by newMax / oldMax to keep their proportions.
    private fun applyEncoderParams(
        track: LocalVideoTrack,
        oldMax: Int,
        newMax: Int,
        degradation: AppVideoDegradation,
    ): Boolean {
        // Without a sender the parameters are left untouched and the call reports false.
        val sender: RtpSender = TrackAccess.sender(track) ?: return false
        return try {
            val params: RtpParameters = sender.parameters
            // Zero or one encoding means no simulcast proportions to keep, so the lone encoding
            // gets newMax.
            val single = params.encodings.size <= 1
            params.encodings.forEach { e ->
                val cur = e.maxBitrateBps
                // A layer with no cap yet, or an oldMax of zero or below, cannot be scaled and
                // takes newMax outright.
                e.maxBitrateBps = if (!single && cur != null && oldMax > 0) {
                    (cur.toLong() * newMax / oldMax).toInt()
                } else {
                    newMax
                }
            }
            // A null mapping leaves the sender's current degradation preference as it was.
            degradationOf(degradation)?.let { params.degradationPreference = it }
            // The sender may reject the parameters; its result is what the caller gets back.
            val ok = sender.setParameters(params)
            debug(
                "encoder params max=${newMax / 1000}kbps layers=${params.encodings.size} degradation=$degradation ok=$ok",
            )
            ok
        } catch (t: Throwable) {
            debug("encoder params failed: $t")
            false
        }
    }

    /**
     * Installs (or removes, with null) a per-frame video processor on the capture
     * source of the local camera track. It runs after the built-in enhancement set
     * with [setVideoEnhance], when that is active.
     */
    public fun setVideoProcessor(processor: AppVideoProcessor?) {
        videoProcessor = processor
        // Clearing the marker makes applyVideoProcessor reinstall even when the track and source
        // are unchanged.
        appliedProcessorTrack = null
        onMain { applyVideoProcessor() }
    }

    /**
     * Enables/disables the built-in color enhancement ([AppVideoEnhance]) as a
     * live-tunable first stage of the camera processor chain; it can run together
     * with a custom [AppVideoProcessor] (enhancement first). Pass null (or neutral
     * options) to turn it off.
     */
    public fun setVideoEnhance(options: AppVideoEnhance?) {
        val wantFilter = options != null && !options.isNeutral
        val current = enhanceFilter
        // Retune the existing filter in place instead of rebuilding the
        // processor chain.
        if (wantFilter && current != null) {
            // wantFilter implies options is non-null here.
            current.setOptions(options!!)
            return
        }
        // Nothing is installed and nothing is wanted, so the chain is not rebuilt.
        if (!wantFilter && current == null) return
        enhanceFilter = if (wantFilter) AppVideoFilters(options!!) else null
        appliedProcessorTrack = null
        onMain { applyVideoProcessor() }
    }

    /**
     * The current color enhancement set with [setVideoEnhance], or null when none is
     * active.
     */
    public fun getVideoEnhance(): AppVideoEnhance? = enhanceFilter?.getOptions()

    // Installs the chained processor (enhancement first, then the app processor) on
    // the local camera track's capture source. Skipped when neither the track nor
    // its source changed since the last call; a null chain detaches the processor.
    private fun applyVideoProcessor() {
        val pub = localVideoTrack as? LocalVideoTrack
        val source = pub?.let { TrackAccess.source(it) }
        // Identity checks. A new track or a recreated source triggers a reinstall, and callers
        // clear appliedProcessorTrack to force one.
        if (pub === appliedProcessorTrack && source === appliedSource) return
        // Recorded before the null-source check, so an unreachable source is not retried until the
        // track or source changes or a caller resets the marker.
        appliedProcessorTrack = pub
        appliedSource = source
        if (source == null) {
            if (pub != null && videoProcessor != null) {
                debug("video processor: capture source not reachable")
            }
            return
        }
        runCatching {
            // Enhancement runs before the custom processor, so the custom effect
            // sees the enhanced image.
            val chain = AppVideoFilters.chain(enhanceFilter, videoProcessor)
            source.setVideoProcessor(chain?.let { ProcessorAdapter(it) })
            debug("video processor ${if (chain != null) "installed" else "removed"}")
        }.onFailure { debug("video processor failed: $it") }
    }

    /**
     * The current camera config, or null when the camera has not been configured.
     */
    public val currentVideoConfig: AppVideoConfig? get() = videoConfig

    /**
     * Toggles noise suppression for the microphone capture.
     *
     * It is applied at the participant level through the audio capture defaults;
     * a published microphone track is briefly disabled and re-enabled so it
     * picks up the new setting.
     */
    public fun setNoiseSuppression(on: Boolean): Unit = launchSafely {
        // A repeated value returns early so the microphone is not restarted needlessly.
        if (noiseSuppression == on) return@launchSafely
        noiseSuppression = on
        val local = room.localParticipant
        local.audioTrackCaptureDefaults = local.audioTrackCaptureDefaults.copy(on)
        if (local.isMicrophoneEnabled()) {
            // Toggling makes the capture defaults rebuild the track with the new
            // processing. A no-op when the mic is off — the defaults then apply
            // on first enable.
            local.setMicrophoneEnabled(false)
            local.setMicrophoneEnabled(true)
        }
    }

    /** Whether noise suppression is currently enabled. */
    public val isNoiseSuppressionEnabled: Boolean get() = noiseSuppression

    /**
     * Sets the noise-suppression mode: OFF disables it, STANDARD enables it, CLEAR
     * enables it and additionally turns on the clear-voice processing of the
     * microphone gain stage.
     */
    public fun setNoiseSuppressionMode(mode: AppNoiseSuppression) {
        // clearVoice is cleared for OFF and STANDARD so noiseSuppressionMode cannot report CLEAR
        // afterwards.
        micGain.clearVoice = mode == AppNoiseSuppression.CLEAR
        setNoiseSuppression(mode != AppNoiseSuppression.OFF)
    }

    /** The current noise-suppression mode. */
    public val noiseSuppressionMode: AppNoiseSuppression
        get() = when {
            // Checked first: with suppression off, clearVoice is not consulted.
            !noiseSuppression -> AppNoiseSuppression.OFF
            micGain.clearVoice -> AppNoiseSuppression.CLEAR
            else -> AppNoiseSuppression.STANDARD
        }

    /**
     * Grabs one frame of the local camera video as a bitmap, scaled so its long
     * edge is at most [maxEdge], and delivers it on the main thread. Passes null
     * when there is no local video track.
     */
    public fun captureLocalFrame(maxEdge: Int = 480, callback: (Bitmap?) -> Unit): Unit {
        val track = localVideoTrack
        if (track == null) {
            callback(null)
            return
        }
        // The callback is posted to the main thread whichever thread FrameGrab delivers on.
        FrameGrab(track, maxEdge) { bitmap -> onMain { callback(bitmap) } }.start()
    }

    /** [captureLocalFrame] with the default 480 px long edge. */
    public fun captureLocalFrame(callback: (Bitmap?) -> Unit): Unit =
        captureLocalFrame(maxEdge = 480, callback)

    /** Sets the recording volume, clamped to 0..400. */
    public fun setRecordingVolume(volume: Int) {
        // 100 is unity. Out-of-range values are clamped rather than rejected, so -5 becomes 0 and
        // 900 becomes 400.
        mixer.setRecordingVolume(volume.coerceIn(0, 400))
    }

    // --- Volume ---

    public fun setPlaybackVolume(volume: Int) {
        playbackVolume = volume.coerceIn(0, 400)
        // Locally muted users stay at 0. The new volume reaches them only when they are unmuted.
        users.values.forEach { if (!it.isMutedLocally) applyVolume(it, playbackVolume) }
    }

    public fun muteRemoteUser(uid: String, muted: Boolean) {
        val user = users[uid] ?: return
        user.isMutedLocally = muted
        // Unmuting restores the global playback volume, not any earlier per-user setRemoteVolume
        // value.
        applyVolume(user, if (muted) 0 else playbackVolume)
    }

    public fun setRemoteVolume(uid: String, volume: Int) {
        val user = users[uid] ?: return
        // The per-user volume is not stored, so for a muted user it is dropped.
        if (!user.isMutedLocally) applyVolume(user, volume.coerceIn(0, 400))
    }

    // Scales each subscribed remote audio track (percent / 100). Publications
    // without a track are disabled at 0 and re-enabled at any other volume.
    private fun applyVolume(user: AppRemoteUser, percent: Int) {
        for ((pub, track) in user.raw.audioTrackPublications) {
            (track as? RemoteAudioTrack)?.setVolume(percent / 100.0)
            // Publications that already have a track are never enabled or disabled here, only
            // scaled.
            if (track == null && percent == 0) {
                (pub as? RemoteTrackPublication)?.setEnabled(false)
            } else if (track == null) {
                (pub as? RemoteTrackPublication)?.setEnabled(true)
            }
        }
    }

    // --- Quality / bandwidth ---

    public fun setRemoteVideoQuality(uid: String, quality: AppRemoteQuality) {
        val user = users[uid] ?: return
        val simulcast = when (quality) {
            AppRemoteQuality.LOW -> VideoQuality.LOW
            AppRemoteQuality.MEDIUM -> VideoQuality.MEDIUM
            AppRemoteQuality.HIGH -> VideoQuality.HIGH
        }
        for ((pub, _) in user.raw.videoTrackPublications) {
            val remote = pub as? RemoteTrackPublication ?: continue
            // With adaptive stream on, the layer follows the rendered view size;
            // leave it alone and log instead.
            if (remote.isAutoManaged) {
                debug(
                    "setRemoteVideoQuality uid=$uid ignored: adaptive stream picks the layer from the view size",
                )
                continue
            }
            remote.setVideoQuality(simulcast)
        }
    }

    // The uids whose video the app has disabled explicitly (setRemoteVideoEnabled(false)).
    private val videoDisabled = HashSet<String>()

    // uid -> time when the current stall was first observed
    private val stallSince = HashMap<String, Long>()

    public fun setRemoteVideoEnabled(uid: String, enabled: Boolean) {
        val user = users[uid] ?: return
        // The intent is recorded even when the user has no video publications yet.
        if (enabled) videoDisabled.remove(uid) else videoDisabled.add(uid)
        for ((pub, _) in user.raw.videoTrackPublications) {
            val remote = pub as? RemoteTrackPublication ?: continue
            // With adaptive stream on, the stream manages the track's enabled
            // state itself, so the app's intent is honored through the
            // subscription instead.
            if (remote.isAutoManaged) {
                debug("setRemoteVideoEnabled uid=$uid enabled=$enabled via subscription (adaptive stream on)")
                remote.setSubscribed(enabled)
                continue
            }
            // A track that is no longer subscribed is re-subscribed before it is
            // enabled.
            if (enabled && !remote.subscribed) remote.setSubscribed(true)
            remote.setEnabled(enabled)
        }
    }

    // Restarts a remote user's media: unsubscribes the video publications and the
    // audio ones (all of them with includeAudio, otherwise only those not
    // currently subscribed), then re-subscribes them after a short pause and
    // clears the user's stall timestamp.
    public fun resubscribe(uid: String, includeAudio: Boolean = false) {
        launchSafely {
            val user = users[uid] ?: return@launchSafely
            val video = user.raw.videoTrackPublications
                .mapNotNull { it.first as? RemoteTrackPublication }
            val audio = user.raw.audioTrackPublications
                .mapNotNull { it.first as? RemoteTrackPublication }
                .filter { includeAudio || !it.subscribed }
            debug("resubscribe uid=$uid video=${video.size} audio=${audio.size}")
            (video + audio).forEach { it.setSubscribed(false) }
            // The pause separates the unsubscribe from the resubscribe so they are not issued back
            // to back.
            delay(250)
            (video + audio).forEach { it.setSubscribed(true) }
            stallSince.remove(uid) // re-arm stall detection for this user
        }
    }

    /** [resubscribe] without forcing the subscribed audio publications. */
    public fun resubscribe(uid: String) {
        resubscribe(uid, false)
    }

}
