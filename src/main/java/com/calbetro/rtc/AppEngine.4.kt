package com.calbetro.rtc

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import org.json.JSONObject

class AppEngine(
    context: Context,
    private val options: AppEngineOptions,
) {

    private val appContext = context.applicationContext

    internal val mixer: MusicMixer
    internal val room: Room

    private var videoConfig: AppVideoConfig = AppVideoConfig()
    private var localFallbackMuted = false

    /** Camera on/off. */
    fun enableCamera(on: Boolean) = launchSafely { localFallbackMuted = false; room.localParticipant.setCameraEnabled(on); notifyLocalVideoChanged() }

    // User intent for the microphone.
    private var micWanted = false

    /** Microphone intent. While music plays, turning the mic off only mutes it in the mixer
     *  and keeps the audio track published for the music. */
    fun enableMicrophone(on: Boolean) = launchSafely {
        // The intent is recorded first, so afterMusicEnded sees the latest choice even if a later
        // call in this block fails.
        micWanted = on
        if (on) {
            mixer.setMicMuted(false)
            room.localParticipant.setMicrophoneEnabled(true)
        } else if (mixer.currentState != AppMusicState.STOPPED) {
            mixer.setMicMuted(true)
            // The music needs a published audio track, so one is published here even when the
            // microphone was never on; the mixer mutes the mic signal in it.
            if (!room.localParticipant.isMicrophoneEnabled) {
                room.localParticipant.setMicrophoneEnabled(true)
            }
        } else {
            mixer.setMicMuted(false)
            room.localParticipant.setMicrophoneEnabled(false)
        }
    }

    /**
     * This reports the user's intent, not the publish state: while music plays with the mic off,
     * the track stays published but this is false.
     */
    val isMicrophoneEnabled: Boolean get() = micWanted

    // Once music has ended, unpublish a mic that was only kept on for the music.
    private fun afterMusicEnded() {
        // The user still wants the mic, so the track the music shared stays published and unmuted.
        if (micWanted) return
        launchSafely {
            mixer.setMicMuted(false)
            room.localParticipant.setMicrophoneEnabled(false)
        }
    }

    /** Front/back camera. */
    fun switchCamera() = launchSafely { (localVideoTrack as? LocalVideoTrack)?.switchCamera(); notifyLocalVideoChanged() }

    /**
     * Prefer the speaker (true) or the earpiece (false) for app audio. The preference is
     * re-applied right away when an audio scenario is active.
     */
    fun setSpeakerphone(on: Boolean) {
        SharedAudio.preferSpeaker = on
        debug("speakerphone=$on (active=${SharedAudio.activeScenario != null})")
        // With no active scenario, the preference is only stored here.
        if (SharedAudio.activeScenario != null) SharedAudio.reapply(appContext)
    }

    /** True when the loudspeaker is the active route, falling back to the stored preference,
     *  then to the scenario default. */
    val isSpeakerphoneOn: Boolean
        get() = currentAudioRoute?.let { it == AppAudioRoute.SPEAKER }
            ?: SharedAudio.preferSpeaker
            ?: (options.audioScenario == AppAudioScenario.MEDIA)

    /** The output routes currently available on this device. Empty if no audio scenario is active. */
    val audioRoutes: List<AppAudioRoute>
        get() {
            if (SharedAudio.activeScenario == null) return emptyList()
            // Several devices can map to the same route, so duplicates are dropped.
            return SharedAudio.switcher(appContext).availableAudioDevices.map(::toRoute).distinct()
        }

    /** The route audio is currently on, or null if no audio scenario is active. */
    val currentAudioRoute: AppAudioRoute?
        get() = if (SharedAudio.activeScenario == null) null
        else SharedAudio.switcher(appContext).selectedAudioDevice?.let(::toRoute)

    /** Pin all app audio to [route] (an output on this device). False if no audio scenario is
     *  active or the route is not present. */
    fun setAudioRoute(route: AppAudioRoute): Boolean {
        if (SharedAudio.activeScenario == null) return false
        val switcher = SharedAudio.switcher(appContext)
        // The first available device whose route matches is selected.
        val device = switcher.availableAudioDevices.firstOrNull { toRoute(it) == route } ?: return false
        switcher.selectDevice(device)
        return true
    }

    /** The current room role from the local metadata, or [AppRole.AUDIENCE] if it names none. */
    val currentRole: AppRole
        get() {
            val meta = try {
                // Null metadata parses as an empty object, and malformed metadata falls back to
                // one; either way the role becomes AUDIENCE.
                JSONObject(room.localParticipant.metadata ?: "{}")
            } catch (e: Exception) {
                JSONObject()
            }
            // optString gives an empty string for a missing key, which maps to AUDIENCE.
            return when (meta.optString("role")) {
                "host" -> AppRole.HOST
                "cohost" -> AppRole.COHOST
                else -> AppRole.AUDIENCE
            }
        }

    /** Set the live video quality.
     *  * - Toggling simulcast or changing the codec changes how the track publishes, so it
     *    is unpublished and published again.
     *  * - Resolution or framerate changes are applied by restarting capture with the new
     *    capture params.
     *  * - A bitrate/degradation-only change updates the live encoder parameters; when they
     *    can't be reached, the cap applies at the next publish. */
    fun setVideoConfig(config: AppVideoConfig) {
        launchSafely {
            val old = videoConfig
            // The config is stored before the track check, so with no camera track the new
            // defaults still apply at the next publish.
            videoConfig = config
            // The room options carry the new capture params + publish encoding; when one
            // is null, the current default is kept.
            val ro = Companion.roomOptions(options.copy(videoConfig = config))
            room.localParticipant.videoTrackCaptureDefaults =
                ro.videoTrackCaptureDefaults ?: room.localParticipant.videoTrackCaptureDefaults
            room.localParticipant.videoTrackPublishDefaults =
                ro.videoTrackPublishDefaults ?: room.localParticipant.videoTrackPublishDefaults
            val track = localVideoTrack as? LocalVideoTrack ?: return@launchSafely
            val was = Companion.resolveVideo(old)
            val now = Companion.resolveVideo(config)
            // Codecs are compared after resolving, so only a change in the resolved codec forces a
            // republish.
            val republish = now.simulcast != was.simulcast ||
                Companion.resolveCodec(config.codec) != Companion.resolveCodec(old.codec)
            // A change from 720p30 to 1080p30 sets resize; only a bitrate or degradation change
            // sets bitrateOnly.
            val resize = now.height != was.height || now.fps != was.fps
            val bitrateOnly = now.maxBitrate != was.maxBitrate || now.degradation != was.degradation
            // maxBitrate is divided by 1000 for the log, so 2500000 prints as 2500kbps.
            debug(
                "setVideoConfig ${was.height}p${was.fps}/${was.maxBitrate / 1000}kbps" +
                    " -> ${now.height}p${now.fps}/${now.maxBitrate / 1000}kbps" +
                    " republish=$republish resize=$resize encoder=$bitrateOnly",
            )
            if (republish) {
                republishCamera(track)
            } else {
                if (resize) {
                    track.restartTrack(
                        track.options.copy(captureParams = ro.videoTrackCaptureDefaults!!.captureParams),
                    )
                }
                // applyEncoderParams returns false when the live encoder can't be reached;
                // the cap then lands on the next publish through the defaults set above.
                if (bitrateOnly &&
                    !applyEncoderParams(track, was.maxBitrate, now.maxBitrate, now.degradation)
                ) {
                    debug("encoder parameters not reachable; bitrate applies at the next publish")
                }
            }
            notifyLocalVideoChanged()
        }
    }

    /** Unpublish the camera track and, unless it was muted, enable the camera again so a
     *  new track publishes with the current defaults. */
    private suspend fun republishCamera(track: LocalVideoTrack) {
        val lp = room.localParticipant
        // The publication is looked up before unpublishing, because its muted flag decides below
        // whether the camera comes back.
        val pub = lp.videoTrackPublications.firstOrNull { it.second == track }?.first
        // Keep the track's facing for the new capture.
        lp.videoTrackCaptureDefaults = lp.videoTrackCaptureDefaults.copy(
            position = track.options.position ?: lp.videoTrackCaptureDefaults.position,
        )
        debug("republish camera: unpublish")
        lp.unpublishTrack(track)
        // With no publication found, the camera is enabled again.
        if (pub == null || !pub.muted) lp.setCameraEnabled(true)
        debug("republish camera: published=${localVideoTrack != null}")
    }

    /**
     * May fire on any thread. Reports at most one failure every 5 seconds,
     * on the main thread.
     */
    private val encoderFailureListener: (String, String) -> Unit = { codec, detail ->
        val now = System.currentTimeMillis()
        if (now - lastEncoderFailureAt > 5000L) {
            lastEncoderFailureAt = now
            onMain { debug("encoder failure: $codec ($detail)") }
        }
    }
    /**
     * Volatile because the listener may write this from any thread.
     */
    @Volatile
    private var lastEncoderFailureAt: Long = 0

}
