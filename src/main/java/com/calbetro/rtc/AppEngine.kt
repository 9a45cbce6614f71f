package com.calbetro.rtc

import android.content.Context
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.ConnectOptions
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.audio.AudioBufferCallbackDispatcher
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.events.RoomEvent
import io.livekit.android.events.collect
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.RemoteAudioTrack
import io.livekit.android.room.track.RemoteTrackPublication
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.room.track.VideoQuality
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.LoggingLevel
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport
import livekit.org.webrtc.RtpParameters
import livekit.org.webrtc.RtpSender
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink
import livekit.org.webrtc.VideoSource
import org.json.JSONObject
import timber.log.Timber

private const val MESSAGE_TYPE = "calbetro.message"
private const val GIFT_TYPE = "calbetro.gift"
private val messageCounter = AtomicLong(0)

private fun newMessageId(): String {
  // Base-36 time plus the counter keeps ids distinct within one millisecond; a counter of 36 gives
  // "10".
  val now = System.currentTimeMillis().toString(radix = 36)
  val n = messageCounter.incrementAndGet().toString(radix = 36)
  return "m_${now}_$n"
}

private fun isoInstant(value: Date): String {
  val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
  // The literal 'Z' is only correct when formatting in UTC.
  formatter.timeZone = TimeZone.getTimeZone("UTC")
  return formatter.format(value)
}

internal fun parseMessage(json: JSONObject, from: AppRemoteUser?): AppMessage {
  val data = json.optJSONObject("data")
  // A missing or empty id gets a freshly generated one.
  return AppMessage(
    id = json.optString("id").ifEmpty { newMessageId() },
    text = if (json.has("text")) json.optString("text") else null,
    data =
      data?.let { obj ->
        obj.keys().asSequence().associateWith { key -> obj.opt(key) }
      },
    from = from,
    sentAt = Date(),
  )
}

class AppEngine private constructor(
    context: Context,
    appId: String,
    eventHandler: AppEventHandler?,
    options: AppEngineOptions,
) {

    val appId: String
    private val appContext: Context

    // ── LiveKit room ──
    internal val room: Room
    private var eventsJob: Job? = null

    /**
     * Volatile so that a join state written on one thread is seen by readers on others.
     */
    @Volatile
    var isJoined = false
        internal set

    /**
     * Volatile for the same cross-thread visibility as isJoined.
     */
    @Volatile
    internal var joinToken: String? = null
    internal var tokenTimer: Job? = null
    private var networkTestJob: Job? = null

    private var joinStartedAt = 0L
    private var lastAvailableOutKbps = -1

    private var lastRole: AppRole? = null
    private var lastCanPublish: Boolean? = null

    internal val users = LinkedHashMap<String, AppRemoteUser>()

    private var lastLocalRtc: livekit.org.webrtc.VideoTrack? = null
    private var lastLocalTrack: VideoTrack? = null
    private var watchedRtc: Any? = null
    private val pendingData = ArrayDeque<Pair<ByteArray, Boolean>>()

    internal val mixer: MusicMixer
    private val micGain: MicProcessor
    private val audioScenario: AppAudioScenario

    private var videoConfig: AppVideoConfig
    private var noiseSuppression: Boolean
    private var noiseLevel: AppNoiseSuppressionLevel = options.audio.noiseSuppressionLevel
    var proxyState: AppProxyState = AppProxyState.DIRECT
        private set

    internal var statsJob: Job? = null
    internal val localViews = LinkedHashSet<AppVideoView>()
    internal val remoteViews = LinkedHashSet<AppVideoView>()

    internal val eventHandler: AppEventHandler?
    private val options: AppEngineOptions

    private var micWanted = true

    private val encoderWatchdog = EncoderWatchdog()
    private val viewerReports = ViewerReports()
    private val fallbackGate = FallbackGate()
    private val noFrameSince = HashMap<String, Long>()
    private val lastReportSent = HashMap<String, Long>()
    private val remoteCodec = HashMap<String, String>()
    private val reportedOutcomes = HashSet<String>()
    private var healthySince = -1L
    private val videoDisabled = HashSet<String>()
    private val stallSince = HashMap<String, Long>()
    private val lastRecovery = HashMap<String, Long>()

    // Main-thread scope; SupervisorJob keeps one failing child from cancelling the rest.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Keys whose first remote frame has been seen.
    internal val firstFrameSeen = HashSet<String>()

    /**
     * Default playback volume is 100.
     */
    internal var playbackVolume = 100

    // ── Connection quality + stats ──
    private var lastQuality: AppVideoQualityInfo? = null
    private var lastDiagStatsAt = 0L
    private var lastVideoBytes = 0L

    // ── Fallback ──
    private var latencyFallback = false
    private var localFallbackBitrate: Pair<Int, Int>? = null
    private var localFallbackMuted = false
    private var subscribeFallback: AppFallbackOption = AppFallbackOption.NONE
    private var publishFallback: AppFallbackOption = AppFallbackOption.NONE
    private val downlinkPolicy = FallbackPolicy()
    private val uplinkPolicy = FallbackPolicy()
    private val fallbackHidden = HashSet<String>()

    // ── Video processor ──
    private var videoProcessor: AppVideoProcessor? = null

    // ── Feature: live video effects ──
    private var enhanceFilter: AppVideoFilters? = null
    private var appliedProcessorTrack: VideoTrack? = null
    private var appliedSource: VideoSource? = null

    // ── Encoder-failure fallback ──
    // Time of the last reported encoder failure.
    @Volatile private var lastEncoderFailureAt = 0L
    /**
     * Failure handling is launched on the main-thread scope rather than run in the caller's
     * thread.
     */
    private val encoderFailureListener: (String, String) -> Unit = { codec, detail ->
        scope.launch { handleEncoderFailure(codec, detail) }
    }

    // ── Feature: per-view track waiters ──
    // Video views waiting for their track.
    internal val trackWaiters = LinkedHashSet<AppVideoView>()

    init {
        this.appId = appId
        this.eventHandler = eventHandler
        this.options = options

        // The mixer and mic processor are built before the room because the room's audio options
        // and device customizer refer to them.
        mixer = MusicMixer(object : MusicMixer.Listener {
            override fun onMusicStateChanged(state: AppMusicState) {
                onMain { this@AppEngine.eventHandler?.onMusicStateChanged(state) }
            }

            // afterMusicEnded runs before the handler hears onMusicFinished, so engine state is
            // settled when the callback fires.
            override fun onMusicFinished() {
                onMain {
                    afterMusicEnded()
                    this@AppEngine.eventHandler?.onMusicFinished()
                }
            }

            override fun onMusicError(error: Throwable) {
                onMain { this@AppEngine.eventHandler?.onError(error) }
            }
        })
        // Gain, the suppression level's dBFS threshold and the AGC target come from the options at
        // creation.
        micGain = MicProcessor(
            options.audio.micGain,
            options.audio.noiseSuppressionLevel.thresholdDbfs,
            options.audio.agcTargetLevelDbfs
        )
        // Clear Voice is on only for the CLEAR suppression mode.
        micGain.clearVoice = options.audio.effectiveNoiseSuppression == AppNoiseSuppression.CLEAR
        // An engine already in a channel fixes the shared audio scenario.
        val incoming = SharedAudio.activeScenario
        // A shared audio handler serves every engine, so a scenario already active in a channel
        // wins over this engine's requested one, and a mismatch is only logged.
        val current = if (incoming != null) {
            if (incoming != options.audioScenario) {
                Log.w(TAG,
                    "AppEngine.create: another engine is in a channel with audioScenario=" +
                    "$incoming; adopting it instead of ${options.audioScenario}"
                )
            }
            incoming
        } else {
            options.audioScenario
        }
        audioScenario = current
        val room = LiveKit.create(
            appContext = context.applicationContext,
            options = roomOptions(options),
            overrides = LiveKitOverrides(
                videoEncoderFactory = CalbeTroVideoEncoderFactory(sharedEgl.eglBaseContext),
                eglBase = sharedEgl,
                audioOptions = AudioOptions(
                    audioOutputType = if (current == AppAudioScenario.MEDIA) {
                        // MEDIA keeps the communication audio mode but plays through media usage,
                        // music content and STREAM_MUSIC, unlike the call defaults used otherwise.
                        AudioType.CustomAudioType(
                            AudioManager.MODE_IN_COMMUNICATION,
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build(),
                            AudioManager.STREAM_MUSIC,
                        )
                    } else {
                        AudioType.CallAudioType()
                    },
                    // One audio handler is shared across engines (see SharedAudio).
                    audioHandler = SharedAudio.handlerFor(context, this, current),
                    javaAudioDeviceModuleCustomizer = { builder ->
                        // Hardware AEC/NS only when preferHardwareEffects is set and
                        // software echo cancellation is off.
                        val useHwEffects =
                            options.audio.preferHardwareEffects &&
                            !options.softwareEchoCancellation
                        builder.setUseHardwareAcousticEchoCanceler(
                            useHwEffects && options.audio.echoCancellation,
                        )
                        builder.setUseHardwareNoiseSuppressor(
                            useHwEffects && options.audio.noiseSuppression,
                        )
                        // The music mixer receives the audio device's buffer callbacks.
                        val playbackCallback = AudioBufferCallbackDispatcher()
                        playbackCallback.setBufferCallback(mixer)
                        builder.setAudioBufferCallback(playbackCallback)
                    },
                    audioProcessorOptions = AudioProcessorOptions(capturePostProcessor = micGain),
                ),
            ),
        )
        // Mixer playout usage follows the same scenario as the room's output type, so music and
        // call audio share one usage.
        mixer.playoutUsage = if (audioScenario == AppAudioScenario.MEDIA) {
            AudioAttributes.USAGE_MEDIA
        } else {
            AudioAttributes.USAGE_VOICE_COMMUNICATION
        }
        this.room = room

        // The application context is kept, so the engine does not hold on to the Context passed
        // in.
        appContext = context.applicationContext

        // Routing changes are reported through SharedAudio for this engine and forwarded to the
        // handler on the main thread.
        configureAudioRouting()

        videoConfig = options.video
        // Noise suppression counts as on for every effective mode except OFF, CLEAR included.
        noiseSuppression = options.audio.effectiveNoiseSuppression != AppNoiseSuppression.OFF
        // The encoder failure listener is registered last, once the fields its handler may read
        // are assigned.
        CalbeTroVideoEncoderFactory.addFailureListener(encoderFailureListener)
    }

    private fun configureAudioRouting() {
        SharedAudio.listen(this) { devices, selected ->
            val available = devices.map { it.toRoute() }.distinct()
            val route = selected?.toRoute()
            debug("audio route=$route available=$available")
            onMain { eventHandler?.onAudioRouteChanged(route, available) }
        }
    }

    /**
     * Any device type not matched above, including the speakerphone, is reported as SPEAKER.
     */
    private fun AudioDevice.toRoute(): AppAudioRoute = when (this) {
        is AudioDevice.BluetoothHeadset -> AppAudioRoute.BLUETOOTH
        is AudioDevice.WiredHeadset -> AppAudioRoute.WIRED_HEADSET
        is AudioDevice.Earpiece -> AppAudioRoute.EARPIECE
        else -> AppAudioRoute.SPEAKER
    }

    @JvmName("routeOf")
    private fun toRoute(device: AudioDevice): AppAudioRoute = device.toRoute()

    // BLUETOOTH_CONNECT is a runtime permission only from API 31.
    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0

    // --- Join ------------------------------------------------------------

    /** Joins a channel. */
    suspend fun joinChannel(
        token: String,
        wsUrl: String,
        options: AppJoinOptions,
    ) {
        // Throws IllegalStateException on a second join; joinChannelAsync passes it to onError.
        // isJoined only turns true after a successful connect, so a failed join leaves the engine
        // joinable again.
        check(!isJoined) { "Already in a channel \u2014 call leaveChannel() first" }

        // Lifecycle telemetry: reset per session (report-once honors "first frame per join").
        joinStartedAt = System.currentTimeMillis()
        firstFrameSeen.clear()
        resetCodecRecovery()

        joinToken = token
        Diagnostics.beginSession(appContext, token)
        armTokenTimer(token)

        // Refresh device telemetry; once it is in, the publish defaults are re-derived
        // on the main thread.
        DeviceTelemetry.refresh(appContext, token) {
            onMain { refreshPublishDefaults() }
        }

        subscribeEvents()

        // Inside this function `this.options` is the engine-wide AppEngineOptions, while bare
        // `options` is the per-join AppJoinOptions parameter.
        debug(
            "joinChannel region=${this.options.region.code} role=${options.role} camera=${options.camera} " +
                "mic=${options.microphone} sdk=0.4.18 " +
                "device=${Build.MANUFACTURER} ${Build.MODEL} api=${Build.VERSION.SDK_INT}"
        )
        val codec = publishedCodec; debug("video codec=$codec ${CalbeTroVideoEncoderFactory.describe(codec)}")
        if (!hasBluetoothPermission()) {
            Log.w("CalbeTroRTC", "BLUETOOTH_CONNECT is not granted: Bluetooth headsets will not be offered as an audio route on this phone. Request it at runtime next to RECORD_AUDIO.")
        }

        // Direct join (or the forced proxy path), with a single retry through the
        // cloud proxy when ProxyPolicy allows it.
        try {
            connectWithProxy(wsUrl, token)
        } catch (t: Throwable) {
            debug("join failed: ${t.javaClass.simpleName}: ${t.message}")
            Diagnostics.problem("join_failed")
            Diagnostics.endSession("join failed")
            throw t
        }

        isJoined = true
        debug("connected localUid=$localUid")
        eventHandler?.onConnectionStage(
            AppConnectionStage.CONNECTED,
            null,
            elapsedSinceJoin(),
        )

        // Users who joined before us are already present — seed them.
        seedExistingParticipants()

        lastRole = currentRole
        // With no permissions reported, publishing is assumed allowed for every role except
        // AUDIENCE.
        lastCanPublish = room.localParticipant.permissions?.canPublish
            ?: (lastRole != AppRole.AUDIENCE)

        // onJoined fires before the queued data is flushed, so the handler sees the join before
        // any pending payload.
        eventHandler?.onJoined(localUid)
        flushPending()
        startStats()

        // Audience latency applies to the audience role and to users who cannot publish.
        applyAudienceLatency(lastRole == AppRole.AUDIENCE || lastCanPublish == false)

        // Audience joins never enable the microphone or camera, even when the join options ask for
        // them.
        if (options.role == AppRole.AUDIENCE) return
        // The microphone is enabled before the camera.
        if (options.microphone) room.localParticipant.setMicrophoneEnabled(true)
        if (options.camera) room.localParticipant.setCameraEnabled(true)
    }

    // --- Cloud proxy retry -----------------------------------------------

    private fun setProxyState(state: AppProxyState, autoRetry: Boolean) {
        // Repeated states are dropped, so listeners get one callback per real transition;
        // leaveChannel on a DIRECT engine reports nothing.
        if (state == proxyState) return
        proxyState = state
        debug("cloud proxy $state${if (autoRetry) " (auto retry)" else ""}")
        eventHandler?.onProxyStateChanged(state, autoRetry)
    }

    /** Same join, ICE restricted to RELAY candidates. On this server a RELAY
     *  candidate is exactly the cloud proxy path (TLS on 443). */
    private fun relayConnectOptions(): ConnectOptions =
        ConnectOptions(
            rtcConfig = PeerConnection.RTCConfiguration(emptyList()).apply {
                // RELAY is the only ICE setting that differs from the direct attempt;
                // autoSubscribe is kept the same.
                iceTransportsType = PeerConnection.IceTransportsType.RELAY
            },
            autoSubscribe = true,
        )

    /**
     * Direct join with one transparent retry through the CalbeTro Cloud Proxy:
     * - [AppCloudProxy.FORCE_TLS_443] skips straight to the proxy path;
     * - a direct failure that [ProxyPolicy] accepts retries once on RELAY/443,
     *   labeled [AppProxyState.CONNECTING] with `autoRetry = true`;
     * - cancellation and other errors propagate unchanged.
     */
    private suspend fun connectWithProxy(wsUrl: String, token: String) {
        val mode = options.cloudProxy
        if (mode == AppCloudProxy.FORCE_TLS_443) {
            setProxyState(AppProxyState.CONNECTING, autoRetry = false)
            try {
                room.connect(wsUrl, token, relayConnectOptions())
            } catch (t: Throwable) {
                // On failure the state goes back to DIRECT before rethrowing, so listeners never
                // stay on CONNECTING.
                setProxyState(AppProxyState.DIRECT, autoRetry = false)
                throw t
            }
            setProxyState(AppProxyState.CONNECTED, autoRetry = false)
            return
        }

        try {
            room.connect(
                url = wsUrl,
                token = token,
                options = ConnectOptions(autoSubscribe = true),
            )
            // A successful direct connect returns here and never touches proxyState.
            return
        } catch (first: Throwable) {
            // Cancellation is rethrown before the policy check so a cancelled join never starts a
            // proxy retry.
            if (first is CancellationException || !ProxyPolicy.shouldRetry(mode, first)) {
                throw first
            }
            debug("direct join failed (${first.javaClass.simpleName}: ${first.message}); retrying once through the cloud proxy on TLS 443")
            Log.w(
                "CalbeTroRTC",
                "Direct connection failed; retrying through the CalbeTro cloud proxy (TLS 443)",
            )
            // Tear down the failed direct attempt before connecting again on RELAY.
            runCatching { room.disconnect() }
            // Set only after the failed direct connection is torn down, so CONNECTING describes
            // the RELAY attempt alone.
            setProxyState(AppProxyState.CONNECTING, autoRetry = true)
            try {
                room.connect(wsUrl, token, relayConnectOptions())
            } catch (second: Throwable) {
                // Both attempts failed; only this second error reaches the caller, and the direct
                // error is only logged.
                setProxyState(AppProxyState.DIRECT, autoRetry = true)
                throw second
            }
            setProxyState(AppProxyState.CONNECTED, autoRetry = true)
        }
    }

    /** Fire-and-forget variant for callers that do not want to suspend. */
    fun joinChannelAsync(token: String, wsUrl: String, options: AppJoinOptions = AppJoinOptions()) {
        scope.launch {
            try {
                joinChannel(token, wsUrl, options)
            } catch (t: Throwable) {
                debug("error: joinChannelAsync ${t.javaClass.simpleName}: ${t.message}")
                eventHandler?.onError(t)
            }
        }
    }

    fun leaveChannel() {
        // Lifecycle telemetry: end the session first, then disconnect, then reset state.
        if (isJoined) debug("leaveChannel")
        // The session is ended even when not joined, so leaving after a failed join is allowed.
        Diagnostics.endSession("leave")
        tokenTimer?.cancel(); tokenTimer = null
        resetFallbacks()
        mixer.stop()
        statsJob?.cancel(); statsJob = null
        room.disconnect()
        isJoined = false
        users.clear()
        setProxyState(AppProxyState.DIRECT, false)
        synchronized(pendingData) { pendingData.clear() } // never deliver stale data from a previous session
        eventsJob?.cancel()
    }

    // --- Internal plumbing -----------------------------------------------

    internal fun seedExistingParticipants() {
        room.remoteParticipants.values.forEach { p ->
            val user = userFor(p)
            eventHandler?.onUserJoined(user)
            // A participant already in the room with tracks counts as already-subscribed.
            if (p.trackPublications.values.any { it.track != null }) {
                eventHandler?.onTrackSubscribed(user)
            }
        }
    }

    /** Camera on/off. */
    fun enableCamera(on: Boolean) = launchSafely { localFallbackMuted = false; room.localParticipant.setCameraEnabled(on); notifyLocalVideoChanged() }

    /** Microphone intent. While music plays, turning the mic off only mutes it in the mixer
     *  and keeps the audio track published for the music. */
    fun enableMicrophone(on: Boolean) = launchSafely {
        // The intent is recorded first, so afterMusicEnded sees the latest choice even if a later
        // call in this block fails.
        micWanted = on
        if (on) {
            mixer.micMuted = false
            room.localParticipant.setMicrophoneEnabled(true)
        } else if (mixer.currentState != AppMusicState.STOPPED) {
            mixer.micMuted = true
            // The music needs a published audio track, so one is published here even when the
            // microphone was never on; the mixer mutes the mic signal in it.
            if (!room.localParticipant.isMicrophoneEnabled()) {
                room.localParticipant.setMicrophoneEnabled(true)
            }
        } else {
            mixer.micMuted = false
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
            mixer.micMuted = false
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
            val ro = Companion.roomOptions(options.copy(video = config))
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
            val ro = roomOptions(options.copy(video = videoConfig))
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

    /** Reports at most one failure every 5 seconds, then runs the recovery check. */
    private suspend fun handleEncoderFailure(codec: String, detail: String) {
        val now = System.currentTimeMillis()
        if (now - lastEncoderFailureAt <= 5000L) return
        lastEncoderFailureAt = now
        debug("encoder failure: $codec ($detail)")
        onEncoderFailure(codec, detail)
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
        // Without hardware, the config drops to a single stream instead.
        if (sick != null) {
            // Remember the hardware encoder as bad on this device and force
            // software encoders for this codec and for VP8.
            CodecMemory.rememberBad(appContext, mime, sick.name)
            CalbeTroVideoEncoderFactory.forceSoftware(mime)
            CalbeTroVideoEncoderFactory.forceSoftware("video/x-vnd.on2.vp8")
            to = "vp8:sw"
        } else {
            // No hardware encoder in use: drop to a single stream.
            videoConfig = videoConfig.copy(simulcast = false)
            to = "$from:single"
        }
        debug("codec recovery: $from -> $to reason=$reason")
        Diagnostics.problem("fallback")
        // toCodec is "vp8" only when a hardware encoder was replaced. Otherwise the codec stays
        // the same.
        reportDevice("fallback", codec, sick?.name, codec, if (sick != null) "vp8" else codec)

        // Apply the new defaults before republishing.
        val ro = roomOptions(options.copy(video = videoConfig))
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
        mixer.recordingVolume = volume.coerceIn(0, 400)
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



    // Resubscribes to visible remote video that has stayed at 0 fps for more than 4s,
    // at most once every 15s per user.
    private fun watchStalls(remote: List<AppRemoteStats>) {
        if (!options.autoRecoverStalledVideo) return

        val now = System.currentTimeMillis()
        val shownIds = remoteViews.filter { it.isShown }.mapNotNull { it.boundUid }.toSet()
        for (user in users.values) {
            val uid = user.uid
            val published = user.raw.videoTrackPublications.firstOrNull()?.first as? RemoteTrackPublication
            val shouldPlay = published != null &&
                !published.muted &&
                uid in shownIds &&
                uid !in videoDisabled
            // A user with no stats entry is counted as 0 fps.
            val fps = remote.firstOrNull { it.uid == uid }?.videoFps ?: 0
            // A user who should not be playing, or who is showing frames, has its stall timer
            // cleared, so 0 fps must be continuous to trigger recovery.
            if (!shouldPlay || fps > 0) {
                stallSince.remove(uid)
                continue
            }
            val since = stallSince.getOrPut(uid) { now }
            // The stall must last more than 4s: first 0 fps seen at t=10.0s, the earliest
            // resubscribe is after t=14.0s.
            if (now - since <= 4_000) continue
            val last = lastRecovery[uid] ?: 0L
            // A missing entry counts as 0, so the first recovery for a user is not delayed; later
            // ones are spaced at least 15s apart.
            if (now - last < 15_000) continue
            lastRecovery[uid] = now
            debug("video stalled uid=$uid 0fps for ${(now - since) / 1000}s; resubscribing")
            resubscribe(uid)
        }
    }

    @JvmOverloads
    fun playMusic(path: String, loops: Int = 1, startMs: Int = 0) {
        if (!micWanted) {
            // Without a requested mic, the microphone is still enabled with mixer.micMuted set.
            launchSafely {
                mixer.micMuted = true
                if (!room.localParticipant.isMicrophoneEnabled()) {
                    room.localParticipant.setMicrophoneEnabled(true)
                }
            }
        }
        mixer.play(path, loops, startMs)
    }

    fun pauseMusic() = mixer.pause()

    fun resumeMusic() = mixer.resume()

    fun stopMusic() {
        mixer.stop()
        afterMusicEnded()
    }

    fun seekMusic(ms: Int) = mixer.seek(ms)

    val musicPosition: Int get() = mixer.getPosition()

    val musicDuration: Int get() = mixer.getDuration()

    val musicState: AppMusicState get() = mixer.currentState

    fun setMusicVolume(playout: Int, publish: Int) {
        // Both volumes are clamped to 0..400; out-of-range values are not rejected.
        mixer.playoutVolume = playout.coerceIn(0, 400)
        mixer.publishVolume = publish.coerceIn(0, 400)
    }

    @JvmOverloads
    fun sendMessage(
        text: String? = null,
        data: Map<String, Any?>? = null,
        reliable: Boolean = true,
    ): AppMessage {
        // Throws IllegalArgumentException when both are null.
        require(text != null || data != null) { "sendMessage needs text or data" }
        val msg = AppMessage(id = newMessageId(), text = text, data = data)
        val json = JSONObject().apply {
            put("type", "calbetro.message")
            put("id", msg.id)
            if (text != null) put("text", text)
            if (data != null) put("data", JSONObject(data))
            put("sentAt", isoInstant(msg.sentAt))
        }
        sendData(
            data = json.toString().toByteArray(Charsets.UTF_8),
            reliable = reliable,
        )
        return msg
    }

    @JvmOverloads
    fun sendData(data: ByteArray, reliable: Boolean = true) {
        if (!isJoined) {
            synchronized(pendingData) {
                // When full, the oldest frame is dropped to make room, so the queue never exceeds
                // 50.
                if (pendingData.size >= 50) pendingData.removeFirst()
                pendingData.addLast(data to reliable)
            }
            return
        }
        launchSafely { publish(data, reliable) }
    }

    private suspend fun publish(data: ByteArray, reliable: Boolean) {
        room.localParticipant.publishData(
            data = data,
            reliability = if (reliable) DataPublishReliability.RELIABLE else DataPublishReliability.LOSSY,
        )
    }

    private fun flushPending() {
        // The queue is snapshotted and cleared under the lock; publishing happens outside it.
        val queued = synchronized(pendingData) {
            val list = pendingData.toList()
            pendingData.clear()
            list
        }
        queued.forEach { (data, reliable) ->
            launchSafely { publish(data, reliable) }
        }
    }

    /**
     * Every Throwable, including cancellation, is only logged; callers never see the failure.
     */
    private fun launchSafely(block: suspend () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Throwable) {
                debug("op failed: ${e.javaClass.simpleName}: ${e.message}")
            }
        }
    }

    private fun onMain(block: () -> Unit) {
        scope.launch { block() }
    }

    /**
     * An empty string when the participant has no identity.
     */
    val localUid: String get() = room.localParticipant.identity?.value ?: ""

    val channelName: String get() = room.name ?: ""

    val remoteUsers: List<AppRemoteUser> get() = users.values.toList()

    val audience: List<AppRemoteUser> get() = users.values.filter { !it.isPublisher }

    val audienceCount: Int get() = users.values.count { !it.isPublisher }

    val hosts: List<AppRemoteUser> get() = users.values.filter { it.isPublisher }

    val hasLocalVideo: Boolean get() = localVideoTrack != null

    fun getUser(uid: String): AppRemoteUser? = users[uid]

    internal val raw: Room get() = room

    internal val localVideoTrack: VideoTrack?
        get() =
            room.localParticipant.videoTrackPublications
                .asSequence()
                .map { it.second }
                .filterIsInstance<VideoTrack>()
                .firstOrNull()

    private fun getLocalVideoTrack(): VideoTrack? = localVideoTrack

    internal val localCameraIsFront: Boolean
        get() {
            val track = localVideoTrack as? LocalVideoTrack
            // No track, or no camera position, counts as front.
            return track?.options?.position != CameraPosition.BACK
        }

    internal fun initRenderer(renderer: TextureViewRenderer) {
        room.initVideoRenderer(renderer)
    }

    private fun elapsedSinceJoin(): Long =
        if (joinStartedAt == 0L) 0L else System.currentTimeMillis() - joinStartedAt


    internal fun notifyLocalVideoChanged() {
        val track = localVideoTrack
        // A failure reading rtcTrack is treated as no track.
        val rtc = runCatching { track?.rtcTrack }.getOrNull()
        // Compares by identity on both the wrapper and its rtc track, so a new underlying track
        // under the same wrapper still counts as a change.
        val changed = track !== lastLocalTrack || rtc !== lastLocalRtc
        lastLocalTrack = track
        lastLocalRtc = rtc
        applyVideoProcessor()
        // Copies are iterated so callbacks can add or remove views without breaking the loop.
        localViews.toList().forEach { it.refreshLocal(this) }
        trackWaiters.toList().forEach { it.localTrackArrived(this) }
        // Views are refreshed on every call, but the action is posted only when the track actually
        // changed.
        if (changed) onMain { notifyLocalVideoChangedAction(this) }
    }

    private fun notifyLocalVideoChangedAction(engine: AppEngine) {
        engine.eventHandler?.onLocalVideoChanged()
    }


    val publishedCodec: String get() = resolveCodec(videoConfig.codec)

    fun setMicGain(percent: Int) {
        // Gain is limited to 0–400 percent.
        micGain.gainPercent = percent.coerceIn(0, 400)
    }

    val micGainPercent: Int
        get() = micGain.gainPercent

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
    internal fun userFor(p: RemoteParticipant): AppRemoteUser =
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

            while (isActive && isJoined) {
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

                    // Loss is lost / sent for upload (sent already counts the lost packets) and
                    // lost / (received + lost) for download, for this interval, so 95 received and
                    // 5 lost gives 0.05. An idle interval reports 0.
                    val stats = AppStats(
                        rttMs = rtt,
                        uploadLoss = if (dOutSent > 0) dOutLost.toFloat() / dOutSent else 0f,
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
     * Suspends until the stats callback fires. If the request itself throws, the caller gets null
     * instead of the exception.
     */
    private suspend fun rtcStats(publisher: Boolean): RTCStatsReport? =
        suspendCancellableCoroutine { cont ->
            try {
                if (publisher) room.getPublisherRTCStats { cont.resume(it) }
                else room.getSubscriberRTCStats { cont.resume(it) }
            } catch (_: Throwable) {
                cont.resume(null) { }
            }
        }

    // ---- Events ----

    internal fun qualityOf(q: ConnectionQuality): AppNetworkQuality = when (q) {
        ConnectionQuality.EXCELLENT -> AppNetworkQuality.EXCELLENT
        ConnectionQuality.GOOD -> AppNetworkQuality.GOOD
        ConnectionQuality.POOR -> AppNetworkQuality.POOR
        ConnectionQuality.LOST -> AppNetworkQuality.LOST
        else -> AppNetworkQuality.UNKNOWN
    }

    private fun subscribeEvents() {
        // Cancelled first so only one collector ever handles room events.
        eventsJob?.cancel()
        eventsJob = scope.launch {
            var lastSpeakersAt = 0L
            // The collector reports users, tracks, data, speakers and the connection lifecycle
            // after the cases below, which add the engine's token, seat and diagnostics handling.
            val collector = SubscribeEventsCollector(this@AppEngine, Ref.LongRef())
            room.events.collect { ev ->
                when (ev) {
                    is RoomEvent.ActiveSpeakersChanged -> {
                        val now = System.currentTimeMillis()
                        // Throttled to at most once per 700 ms. Events at 0, 300 and 800 ms act
                        // only at 0 and 800 ms.
                        if (now - lastSpeakersAt >= 700L) {
                            lastSpeakersAt = now
                            // Recomputes the token warning delay from the current time at the same
                            // throttled rate.
                            joinToken?.let { armTokenTimer(it) }
                        }
                    }
                    is RoomEvent.ConnectionQualityChanged -> {
                        val p = ev.participant
                        // The local participant's own quality; the collector reports remote ones.
                        if (p is LocalParticipant) eventHandler?.onNetworkQuality(localUid, qualityOf(ev.quality))
                    }
                    is RoomEvent.Disconnected -> {
                        // Cleared before the callbacks so a pending token timer that fires later
                        // sees the session as left.
                        isJoined = false
                        tokenTimer?.cancel(); tokenTimer = null
                        Diagnostics.markDisconnected()
                        eventHandler?.onError(AppRtcException(AppErrorCode.RECONNECT_FAILED, "disconnected"))
                        eventHandler?.onLeaveSeat()
                        eventHandler?.onAudienceReceived()
                    }
                    is RoomEvent.Reconnecting -> Diagnostics.markReconnecting()
                    is RoomEvent.Reconnected -> {
                        Diagnostics.markReconnected()
                        // Permissions may differ after a reconnect, so the seat is re-applied
                        // before the collector reports it.
                        handleRoleChange()
                    }
                    is RoomEvent.ParticipantConnected -> {
                        eventHandler?.onPublisherJoined(ev.participant.identity?.value ?: ev.participant.sid.value)
                    }
                    is RoomEvent.ParticipantDisconnected -> {
                        eventHandler?.onPublisherLeft(ev.participant.identity?.value ?: ev.participant.sid.value)
                    }
                    else -> Unit
                }
                collector.emit(ev)
            }
        }
    }

    // ---- Role / seat ----

    /** Event-driven seat application. No polling, no room.refresh(). */
    internal suspend fun handleRoleChange() {
        val role = currentRole
        // With no permissions reported, every role except AUDIENCE is treated as able to publish.
        val canPublish = room.localParticipant.permissions?.canPublish ?: (role != AppRole.AUDIENCE)
        // Nothing runs when neither role nor publish permission changed. A permission change alone
        // still toggles the microphone but does not fire onRoleChanged.
        if (role == lastRole && canPublish == lastCanPublish) return
        val roleChanged = role != lastRole
        // Recorded before the side effects, so a failure below is not retried for the same state.
        lastRole = role; lastCanPublish = canPublish

        if (role == AppRole.AUDIENCE || !canPublish) {
            // Stop music and disable the microphone.
            mixer.stop()
            // The mixer's mute flag is reset in both branches. Audio is cut by disabling the
            // microphone instead.
            mixer.micMuted = false
            micWanted = false
            // Seats are audio-only: the camera is disabled along with the microphone.
            try {
                // Any failure here is swallowed, and a throw skips the camera call.
                room.localParticipant.setMicrophoneEnabled(false)
                room.localParticipant.setCameraEnabled(false)
            } catch (_: Throwable) {}
        } else {
            // Host/co-host: open microphone immediately.
            micWanted = true
            mixer.micMuted = false
            try { room.localParticipant.setMicrophoneEnabled(true) }
            catch (t: Throwable) { eventHandler?.onError(t) }
        }

        // Audience gets the latency-driven subscribe fallback; publishers drop it.
        applyAudienceLatency(role == AppRole.AUDIENCE || !canPublish)
        debug("seat role=$role canPublish=$canPublish")
        if (roleChanged) eventHandler?.onRoleChanged(role)
    }

    // ---- Token lifecycle ----

    private fun armTokenTimer(token: String) {
        tokenTimer?.cancel()
        // A null delay leaves no timer armed, because the previous one was already cancelled.
        val delayMs = TokenExpiry.warnDelayMs(token, System.currentTimeMillis()) ?: return
        tokenTimer = scope.launch {
            // A warning point already in the past fires at once.
            delay(delayMs.coerceAtLeast(0L))
            // Checked at fire time because a leave can happen during the delay.
            if (isJoined) {
                eventHandler?.onTokenWillExpire(token)
                if (TokenExpiry.isExpired(token, System.currentTimeMillis())) {
                    eventHandler?.onTokenExpired()
                }
            }
        }
    }

    fun renewToken(token: String) {
        // A blank token is ignored and the previous one is kept.
        if (token.isBlank()) return
        joinToken = token
        Diagnostics.updateToken(token)
        // While not joined, the token is only stored.
        if (isJoined) armTokenTimer(token)
        debug("join token renewed")
    }

    // ---- Fallback ----

    /**
     * Subscriber-side (downlink) fallback — config only. Applied from the stats tick.
     */
    fun setRemoteSubscribeFallback(option: AppFallbackOption) {
        latencyFallback = false  // explicit choice overrides the audience-latency default
        setSubscribeFallback(option)
    }

    /**
     * Seat-latency strategy: audience under STANDARD gets VIDEO_LOW_QUALITY when no subscribe
     * fallback is set; otherwise a fallback set by this strategy is cleared.
     */
    private fun applyAudienceLatency(isAudience: Boolean) {
        val want = isAudience && options.audienceLatency == AppAudienceLatency.STANDARD
        // Only fills an empty slot. latencyFallback marks the slot as owned by this strategy, so
        // an explicit choice is never cleared below.
        if (want && subscribeFallback == AppFallbackOption.NONE) {
            setSubscribeFallback(AppFallbackOption.VIDEO_LOW_QUALITY)
            latencyFallback = true
        } else if (!want && latencyFallback) {
            setSubscribeFallback(AppFallbackOption.NONE)
            latencyFallback = false
        }
    }

    private fun setSubscribeFallback(option: AppFallbackOption) {
        if (option == subscribeFallback) return
        // Degradation from the old option is undone first, and the policy restarts its sampling
        // from scratch.
        if (downlinkPolicy.active) restoreSubscribe()
        downlinkPolicy.reset()
        subscribeFallback = option
    }

    fun setLocalPublishFallback(option: AppFallbackOption) {
        if (option == publishFallback) return
        // Restoring suspends, so it runs later. The new option is already stored by the time it
        // completes.
        if (uplinkPolicy.active) launchSafely { restorePublish() }
        uplinkPolicy.reset()
        publishFallback = option
    }

    private fun applyFallbacks(stats: AppStats) {
        val now = System.currentTimeMillis()
        // NONE disables sampling for this side entirely.
        if (subscribeFallback != AppFallbackOption.NONE) {
            // true means enter fallback, false means leave it, and null means no transition.
            when (downlinkPolicy.onSample(
                now,
                FallbackPolicy.isPoor(stats.quality, stats.downloadLoss),
                FallbackPolicy.isGood(stats.quality, stats.downloadLoss),
            )) {
                true -> {
                    debug("fallback subscribe -> $subscribeFallback")
                    // The first argument is false for the subscribe side and true for the publish
                    // side.
                    eventHandler?.onFallbackStateChanged(false, subscribeFallback)
                }
                false -> {
                    restoreSubscribe()
                    debug("fallback subscribe restored")
                    eventHandler?.onFallbackStateChanged(false, AppFallbackOption.NONE)
                }
                else -> Unit
            }
            if (downlinkPolicy.active) applySubscribeFallback() // per-tick fixed-point enforcement
        }
        if (publishFallback != AppFallbackOption.NONE) {
            when (uplinkPolicy.onSample(
                now,
                FallbackPolicy.isPoor(stats.quality, stats.uploadLoss),
                FallbackPolicy.isGood(stats.quality, stats.uploadLoss),
            )) {
                true -> launchSafely {
                    applyPublishFallback()
                    debug("fallback publish -> $publishFallback")
                    eventHandler?.onFallbackStateChanged(true, publishFallback)
                }
                false -> launchSafely {
                    restorePublish()
                    debug("fallback publish restored")
                    eventHandler?.onFallbackStateChanged(true, AppFallbackOption.NONE)
                }
                else -> Unit
            }
        }
    }

    // ── Publish fallback ──

    // True while the publish fallback itself turned the camera off at the AUDIO_ONLY
    // step, so restorePublish turns it back on.
    private var publishCameraFallbackMuted = false

    // The encoder bitrate band while the publish fallback has stepped it down —
    // (full max bitrate, lowered max bitrate) — or null when full.
    private var publishBitrateFallbackMaxBps: Pair<Int, Int>? = null


    // ── Private ──

    private fun applySubscribeFallback() {
        for (user in users.values) {
            if (user.uid in videoDisabled) {
                continue
            }
            for ((publication, _) in user.raw.videoTrackPublications) {
                val rp = publication as? RemoteTrackPublication ?: continue
                when (subscribeFallback) {
                    AppFallbackOption.NONE -> Unit

                    AppFallbackOption.VIDEO_LOW_QUALITY -> {
                        // Drop to the lowest layer. Skipped for auto-managed (adaptive stream)
                        // publications, whose quality livekit-client owns.
                        if (!rp.isAutoManaged) {
                            rp.setVideoQuality(VideoQuality.LOW)
                        }
                    }

                    AppFallbackOption.AUDIO_ONLY -> {
                        // Only video that was subscribed is recorded, so restore never re-subscribes what was
                        // already off.
                        if (rp.subscribed) {
                            rp.setSubscribed(false)
                            // Recorded per user, not per publication: restoreSubscribe re-subscribes every
                            // unsubscribed video publication of that user.
                            fallbackHidden.add(user.uid)
                        }
                    }
                }
            }
        }
    }

    // Recovery-side handling: re-enable hidden publications and bring degraded layers
    // back to the top rung.
    private fun restoreSubscribe() {
        for (user in users.values) {
            if (user.uid in videoDisabled) {
                continue
            }
            for ((publication, _) in user.raw.videoTrackPublications) {
                val rp = publication as? RemoteTrackPublication ?: continue
                // Only undo what the fallback hid — not a deliberate audio-only choice.
                if (user.uid in fallbackHidden && !rp.subscribed) {
                    rp.setSubscribed(true)
                }
                // Raise back to the top layer. Skipped for auto-managed publications
                // whose quality livekit-client owns.
                if (subscribeFallback == AppFallbackOption.VIDEO_LOW_QUALITY && !rp.isAutoManaged) {
                    rp.setVideoQuality(VideoQuality.HIGH)
                }
            }
        }
        // Also drops entries for users no longer in users.
        fallbackHidden.clear()
    }

    private suspend fun applyPublishFallback() {
        // Without a local video track nothing is changed or recorded.
        val track = getLocalVideoTrack() as? LocalVideoTrack ?: return
        when (publishFallback) {
            AppFallbackOption.NONE -> Unit

            AppFallbackOption.VIDEO_LOW_QUALITY -> {
                // Lower the encoder's max bitrate to 0.3× of the configured maximum (300
                // kbps floor). Already at/below the floor → nothing to gain.
                val base = resolveVideo(videoConfig)
                // Steps the max bitrate down to 30% with a 300,000 bps floor. For example, 2,000,000
                // becomes 600,000, and 800,000 becomes 300,000 because 240,000 is under the floor. A
                // maximum of 300,000 or less gives a fallback no lower than itself, so the next line
                // returns.
                val fallbackMax = maxOf(300_000, base.maxBitrate * 3 / 10)
                if (fallbackMax >= base.maxBitrate) return
                if (applyEncoderParams(track, base.maxBitrate, fallbackMax, base.degradation)) {
                    // The band is recorded only when the encoder accepted the change, so restorePublish
                    // undoes only a step that took effect.
                    publishBitrateFallbackMaxBps = Pair(base.maxBitrate, fallbackMax)
                }
            }

            AppFallbackOption.AUDIO_ONLY -> {
                // Flags only a camera that was on, so restore never turns on a camera that was already
                // off.
                if (room.localParticipant.isCameraEnabled()) {
                    room.localParticipant.setCameraEnabled(false)
                    publishCameraFallbackMuted = true
                    notifyLocalVideoChanged()
                }
            }
        }
    }

    private suspend fun restorePublish() {
        // Turns the camera back on only while joined.
        if (publishCameraFallbackMuted && isJoined) {
            publishCameraFallbackMuted = false
            room.localParticipant.setCameraEnabled(true)
            notifyLocalVideoChanged()
        }
        // Cleared even when not joined, so a later restore doesn't turn the camera
        // back on.
        publishCameraFallbackMuted = false

        // Restore the full bitrate band — the exact inverse of applyPublishFallback's
        // single step.
        val track = getLocalVideoTrack() as? LocalVideoTrack
        publishBitrateFallbackMaxBps?.let { (full, fallback) ->
            track?.let { applyEncoderParams(it, fallback, full, resolveVideo(videoConfig).degradation) }
        }
        publishBitrateFallbackMaxBps = null
    }

    /**
      * Clears fallback state only; tracks, layers and the camera are left as they are.
      */
    internal fun resetFallbacks() {
        downlinkPolicy.reset()
        uplinkPolicy.reset()
        fallbackHidden.clear()
        publishCameraFallbackMuted = false
        publishBitrateFallbackMaxBps = null
    }

    fun startNetworkTest(
        serverUrl: String,
        token: String,
        callback: (AppNetworkTestResult) -> Unit,
    ) {
        // The previous test's finally block still disconnects and releases its own probe.
        networkTestJob?.cancel()
        // Launched on the Main dispatcher, so the callback runs on the main thread.
        networkTestJob = scope.launch {
            // Throwaway probe room; its audio is never used, so it gets the no-op
            // audio handler.
            val probe = try {
                LiveKit.create(
                    appContext = appContext,
                    options = RoomOptions(false),
                    overrides = LiveKitOverrides(
                        audioOptions = AudioOptions(
                            audioHandler = NoAudioHandler(),
                        )
                    ),
                )
            } catch (t: Throwable) {
                // No probe exists yet, so there is nothing to tear down.
                callback(failedTest("could not start: ${t.message}"))
                return@launch
            }

            // Tells a delivered result apart from a cancellation when the finally block runs.
            var reported = false
            try {
                // A null from withTimeoutOrNull means the 10,000 ms limit passed.
                val outcome = withTimeoutOrNull(10_000) { networkTestResult(probe, serverUrl, token) }
                reported = true
                callback(outcome ?: failedTest("timed out"))
            } catch (c: CancellationException) {
                throw c // cancelled — let it propagate
            } catch (t: Throwable) {
                reported = true
                callback(failedTest(t.message ?: "network test failed"))
            } finally {
                // Each teardown step is wrapped separately so a failed disconnect still lets release run.
                runCatching { probe.disconnect() }
                runCatching { probe.release() }
                if (!reported) debug("network test stopped")
            }
        }
    }

    fun stopNetworkTest() {
        // cancel() lands in startNetworkTest's CancellationException branch —
        // result suppressed, probe torn down in the finally block.
        networkTestJob?.cancel()
        networkTestJob = null
    }

    private fun failedTest(error: String) =
        AppNetworkTestResult(AppNetworkQuality.UNKNOWN, AppNetworkQuality.UNKNOWN, -1, -1, 0f, 0f, error)

    private suspend fun networkTestResult(probe: Room, serverUrl: String, token: String): AppNetworkTestResult =
        connectTest(probe, serverUrl, token)

    /**
      * Ask diagnostics to upload its data, tagged with [reason]. Errors are ignored.
      */
    fun uploadDiagnostics(reason: String) {
        runCatching { Diagnostics.requestUpload(reason) }
    }

    /**
      * Tear down the engine — stop a running network test, leave the channel, drop
      * the audio and encoder-failure listeners, and release the LiveKit room.
      */
    fun destroy() {
        stopNetworkTest()
        leaveChannel()
        SharedAudio.unlisten(this)
        CalbeTroVideoEncoderFactory.removeFailureListener(encoderFailureListener)
        // Release is queued on the scope after leaveChannel, and the scope itself is not cancelled.
        scope.launch { room.release() }
    }


    // MARK: - First remote video frame

    /** Catches the first frame of one remote track and reports its uid with the time since join. */
    internal inner class FirstFrameSink(private val uid: String, private val track: VideoTrack) : VideoSink {
        private val done = AtomicBoolean(false)

        fun start() {
            // If attaching fails, this track never reports a first frame.
            try {
                track.addRenderer(this)
            } catch (ignored: Throwable) {
            }
        }

        override fun onFrame(frame: VideoFrame) {
            // Frames keep arriving, possibly on several threads, so only the call that flips done
            // reports; later frames return here until the sink is detached.
            if (!done.compareAndSet(false, true)) return
            // The time is read before detaching and dispatching, so it reflects frame arrival
            // rather than main-thread delay.
            val ms = elapsedSinceJoin()
            // Detach on a background thread.
            Thread {
                try {
                    track.removeRenderer(this@FirstFrameSink)
                } catch (ignored: Throwable) {
                }
            }.start()
            // Both callbacks run on the main thread with the same uid and elapsed time.
            onMain {
                eventHandler?.onFirstRemoteVideoFrame(uid, ms)
                eventHandler?.onConnectionStage(AppConnectionStage.FIRST_REMOTE_VIDEO_FRAME, uid, ms)
            }
        }
    }


    companion object {
        private const val TAG = "CalbeTroRTC"
        private const val VP8_MIME = "video/x-vnd.on2.vp8"

        /** Video publishing settings resolved for the current mode. */
        data class ResolvedVideo(
            val mode: AppVideoMode,
            val height: Int,
            val fps: Int,
            val maxBitrate: Int,
            val simulcast: Boolean,
            val degradation: AppVideoDegradation,
        )

        /**
         * Volatile because debug() reads the sink from any thread without a lock.
         */
        @Volatile
        private var debugSink: ((String) -> Unit)? = null
        private var debugTree: Timber.Tree? = null

        /**
         * Turn SDK debug logs on (pass a sink to receive the lines) or off
         * (pass null). Affects THIS SDK's logs and LiveKit's logs.
         */
        @JvmStatic
        fun enableDebugLogging(sink: ((String) -> Unit)?) {
            // Uproot the previous tree first so repeated calls never stack trees and duplicate
            // every line.
            debugTree?.let { Timber.uproot(it) }
            debugTree = null
            debugSink = sink
            if (sink == null) {
                // Off: LiveKit only reports warnings and worse.
                LiveKit.setLoggingLevel(LoggingLevel.WARN)
                return
            }
            // Turn on LiveKit's logs and collect them through our sink.
            LiveKit.setLoggingLevel(LoggingLevel.VERBOSE)
            val tree = object : Timber.Tree() {
                // Forwards every Timber line at any priority and tag, passing only the message.
                // The throwable is dropped.
                override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
                    sink(message)
                }
            }
            debugTree = tree
            Timber.plant(tree)
        }

        internal fun debug(line: String) {
            Diagnostics.log(line)
            // Diagnostics gets the bare line, while the sink gets it with the "I/CalbeTroRTC: "
            // prefix.
            debugSink?.let { it("I/CalbeTroRTC: $line") }
        }

        /** Probe the system codec list for a hardware encoder of the mime type. */
        internal fun hasHardwareEncoder(mime: String): Boolean = try {
            // From Q on, the platform flag decides whether a codec is hardware. Below Q, names
            // starting with the platform software prefixes count as software. Any exception from
            // the probe yields false.
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any {
                it.isEncoder &&
                    it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } &&
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.isHardwareAccelerated
                     else !it.name.startsWith("OMX.google.", true) &&
                          !it.name.startsWith("c2.android.", true))
            }
        } catch (_: Throwable) { false }

        val sharedEgl: EglBase by lazy { EglBase.create() }
        private val HEIGHTS = intArrayOf(360, 540, 720, 1080, 1440, 2160)

        private fun hasDecoder(infos: List<MediaCodecInfo>, mime: String) =
            infos.any { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, true) } }

        internal fun hasUsableH264Encoder(): Boolean =
            CalbeTroVideoEncoderFactory.findHardwareEncoder("video/avc") != null

        /** Codec the SDK will actually publish with on this phone — same logic
         *  the engine applies internally. */
        internal fun resolveCodec(c: AppVideoCodec): String =
            resolveCodecOnPhone(DeviceCaps.codec(c, DeviceTelemetry.current))

        /**
         * H265 always falls back to the AUTO result, and AV1 does too unless a hardware AV1
         * encoder exists and is not forced to software. AUTO never recurses, so the recursion ends
         * after one step.
         */
        private fun resolveCodecOnPhone(c: AppVideoCodec): String = when (c) {
            AppVideoCodec.VP8 -> "vp8"
            AppVideoCodec.H264 -> if (hasUsableH264Encoder()) "h264" else "vp8".also {
                Log.w("CalbeTroRTC", "No usable H.264 hardware encoder on this phone; publishing VP8")
            }
            AppVideoCodec.H265 -> resolveCodecOnPhone(AppVideoCodec.AUTO).also {
                Log.w("CalbeTroRTC", "AppVideoCodec.H265 is not available on Android; publishing $it")
            }
            AppVideoCodec.AV1 ->
                if (hasHardwareEncoder("video/av01") && !CalbeTroVideoEncoderFactory.isForcedSoftware("video/av01")) "av1"
                else resolveCodecOnPhone(AppVideoCodec.AUTO).also {
                    Log.w("CalbeTroRTC", "No AV1 hardware encoder on this phone; publishing $it")
                }
            // AUTO gives "h264" only with a usable hardware H.264 encoder; otherwise it gives
            // "vp8".
            AppVideoCodec.AUTO -> if (hasUsableH264Encoder()) "h264"
                else if (CalbeTroVideoEncoderFactory.findHardwareEncoder("video/x-vnd.on2.vp8") != null) "vp8" else "vp8"
        }

    /**
     * Picks the nearest preset, and a tie goes to the smaller one. For example, 1000 snaps to 1080
     * (80 away vs 280), and 630 snaps to 540 (both 90 away).
     */
    internal fun snapHeight(wanted: Int): Int =
        HEIGHTS.minByOrNull { Math.abs(it - wanted) } ?: 1080

    /**
     * AUTO maps to null, which leaves the choice to the library's default.
     */
    private fun degradationOf(d: AppVideoDegradation): RtpParameters.DegradationPreference? = when (d) {
        AppVideoDegradation.KEEP_RESOLUTION -> RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION
        AppVideoDegradation.KEEP_FRAMERATE -> RtpParameters.DegradationPreference.MAINTAIN_FRAMERATE
        AppVideoDegradation.BALANCED -> RtpParameters.DegradationPreference.BALANCED
        AppVideoDegradation.AUTO -> null
    }

    private fun mimeOfCodec(codec: String) = when (codec) {
        "h264" -> "video/avc"
        "av1" -> "video/av01"
        else -> "video/x-vnd.on2.vp8"
    }

    // Cached per forced-software key: a change of the forced-software set
    // invalidates the cached answer.
    private var hardwareTierCache: Pair<String, Boolean>? = null

    /**
     * The answer is reused until forcedSoftwareKey() changes. Synchronized so the key check and
     * the cache write happen together.
     */
    @Synchronized
    private fun getHardwareTier(): Boolean {
        val key = CalbeTroVideoEncoderFactory.forcedSoftwareKey()
        hardwareTierCache?.let { if (it.first == key) return it.second }
        val hw = CalbeTroVideoEncoderFactory.findHardwareEncoder(
            mimeOfCodec(resolveCodec(AppVideoCodec.AUTO)),
        ) != null
        hardwareTierCache = key to hw
        return hw
    }

    // ULTRA_HD_4K gate — one-time probe: true when the hardware encoder of the codec
    // the SDK will actually publish with supports 3840x2160 in either orientation.
    // Without one, ULTRA_HD_4K is downgraded to STABLE_HD.
    private val ultraHdGate by lazy {
        // Any failure while probing the codec leaves the gate false; the lazy value is never
        // recomputed.
        val can4k = try {
            val mime = mimeOfCodec(resolveCodec(AppVideoCodec.AUTO))
            // With no hardware encoder or no video capabilities for the MIME type, the gate is
            // false.
            val caps = CalbeTroVideoEncoderFactory.findHardwareEncoder(mime)
                ?.getCapabilitiesForType(mime)?.videoCapabilities
            caps != null && (caps.isSizeSupported(3840, 2160) || caps.isSizeSupported(2160, 3840))
        } catch (e: Throwable) { false }
        can4k.also {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                try {
                    val infos = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos.toList()
                    debug("4K probe: hardwareEnc=$can4k " +
                        "enc=${infos.filter { it.isEncoder }.flatMap { it.supportedTypes.toList() }.distinct()} " +
                        "dec=${infos.filter { !it.isEncoder }.flatMap { it.supportedTypes.toList() }.filter { t -> " hevc vp9 av1 avc".contains(t.substringAfter("video/").substring(0, 3)) }} " +
                        "hardware=${Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && infos.none { c -> c.isEncoder && !c.isHardwareAccelerated }} " +
                        "hevcDec=${hasDecoder(infos, "video/hevc")} vp9Dec=${hasDecoder(infos, "video/x-vnd.on2.vp9")} " +
                        "avcDec=${hasDecoder(infos, "video/avc")} heaac=${!CalbeTroVideoEncoderFactory.isForcedSoftware("audio/mp4a-latm")}",
                    )
                } catch (_: Throwable) {}
                debug("4K sessions use ${resolveCodec(AppVideoCodec.AUTO)}")
            }
        }
    }

    /** True when this phone has a hardware path for real 4K
     *  (ULTRA_HD_4K) — the same gate ULTRA_HD_4K uses internally. */
    @JvmStatic fun isUltraHdSupported() = ultraHdGate

    /** Resolve a config against the live hardware probe and device caps. */
    internal fun resolveVideo(c: AppVideoConfig): ResolvedVideo {
        // The 4K downgrade runs first, so the tier height and bitrate below follow the mode
        // actually used.
        val mode = if (c.mode == AppVideoMode.ULTRA_HD_4K && !ultraHdGate) {
            Log.w("CalbeTroRTC",
                "AppVideoMode.ULTRA_HD_4K: no hardware encoder for 3840x2160 on this phone; using STABLE_HD")
            AppVideoMode.STABLE_HD
        } else c.mode

        val tierHeight = when (mode) {
            AppVideoMode.STABLE_HD -> if (getHardwareTier()) 1080 else 720
            AppVideoMode.ADAPTIVE -> 1080
            AppVideoMode.ULTRA_HD_4K -> 2160
        }
        // An explicit height wins over the tier and is snapped. For example, 1000 becomes 1080p
        // with a warning.
        val height = if (c.height > 0) snapHeight(c.height) else tierHeight
        if (c.height > 0 && height != c.height) {
            Log.w("CalbeTroRTC", "AppVideoConfig.height=${c.height} is not a preset; using ${height}p")
        }

        // Per-rung default bitrate ceilings, used when the config sets none.
        val defaultMaxBitrate = if (height == 2160) {
            25_000_000
        } else if (mode == AppVideoMode.STABLE_HD) when (height) {
            720 -> 1_800_000
            1080 -> 3_500_000
            1440 -> 5_000_000
            else -> presetOf(height).encoding.maxBitrate
        } else when (height) {
            720 -> 2_200_000
            1080 -> 4_000_000
            1440 -> 5_000_000
            else -> presetOf(height).encoding.maxBitrate
        }
        val maxBitrate = if (c.maxBitrate > 0) c.maxBitrate else defaultMaxBitrate

        // A null simulcast setting means on for ADAPTIVE only.
        val simulcast = c.simulcast ?: (mode == AppVideoMode.ADAPTIVE)
        // AUTO becomes KEEP_RESOLUTION except in ADAPTIVE, where it stays AUTO and maps to null.
        val degradation = if (c.degradation == AppVideoDegradation.AUTO &&
            mode != AppVideoMode.ADAPTIVE) AppVideoDegradation.KEEP_RESOLUTION
        else c.degradation
        // Drops 30 to 20 fps only for software-tier STABLE_HD with no explicit height and the
        // default 30. Any other fps is kept.
        val fps = if (mode == AppVideoMode.STABLE_HD && !getHardwareTier() && c.height <= 0 && c.fps == 30) 20
        else c.fps

        // Mode and degradation are not passed to DeviceCaps, so only height, fps, bitrate and
        // simulcast come back capped.
        val capped = DeviceCaps.apply(
            DeviceCaps.Caps(height, fps, maxBitrate, simulcast),
            DeviceTelemetry.current,
        )

        return ResolvedVideo(mode, capped.height, capped.fps, capped.maxBitrate,
            capped.simulcast, degradation)
    }

    /**
     * Every other height, including 2160, maps to H1080. That is why 2160 is handled separately
     * for capture and bitrate.
     */
    private fun presetOf(height: Int) = when (height) {
        360 -> VideoPreset169.H360
        540 -> VideoPreset169.H540
        720 -> VideoPreset169.H720
        1440 -> VideoPreset169.H1440
        else -> VideoPreset169.H1080
    }

    private fun roomOptions(o: AppEngineOptions): RoomOptions {
        val v = resolveVideo(o.video)
        val capture = if (v.height == 2160)
            VideoCaptureParameter(3840, 2160, v.fps)
        else presetOf(v.height).capture.let {
            VideoCaptureParameter(it.width, it.height, v.fps)
        }
        // maxBitrate is in bits per second. A value under 10000 is most
        // likely kbps written by mistake, so warn about the unit.
        if (o.video.maxBitrate in 1..9_999)
            Log.w("CalbeTroRTC", "AppVideoConfig.maxBitrate=${o.video.maxBitrate} is in bits per second - did you mean ${o.video.maxBitrate}_000 (kbps)?")
        val encoding = VideoEncoding(v.maxBitrate, v.fps)

        val codec = resolveCodec(o.video.codec)

        // Log the FINAL shipped config - after the 4K downgrade, codec
        // fallback and device-cap clamping have all run.
        debug("video mode ${v.mode} ${v.height}p${v.fps} max=${v.maxBitrate / 1000}kbps " +
            "simulcast=${v.simulcast} degradation=${v.degradation} codec=$codec")

        return RoomOptions(
            adaptiveStream = o.adaptiveStream ?: (v.mode == AppVideoMode.ADAPTIVE),
            dynacast = false,
            videoTrackCaptureDefaults = LocalVideoTrackOptions(captureParams = capture),
            videoTrackPublishDefaults = VideoTrackPublishDefaults(
                videoEncoding = encoding,
                simulcast = v.simulcast,
                videoCodec = codec,
                backupCodec = if (codec != "vp8") BackupVideoCodec("vp8", encoding, v.simulcast) else null,
                degradationPreference = degradationOf(v.degradation),
            ),
            audioTrackCaptureDefaults = LocalAudioTrackOptions(
                autoGainControl = o.audio.autoGainControl,
                echoCancellation = o.audio.echoCancellation,
                noiseSuppression = o.audio.effectiveNoiseSuppression != AppNoiseSuppression.OFF,
            ),
            audioTrackPublishDefaults = AudioTrackPublishDefaults(
                audioBitrate = 96_000,
                dtx = false,
                red = true,
            ),
        )
    }

    /** Create an engine. */
    @JvmStatic
    @JvmOverloads
    fun create(
        context: Context,
        appId: String,
        eventHandler: AppEventHandler? = null,
        options: AppEngineOptions = AppEngineOptions(),
    ): AppEngine {
        require(appId.isNotBlank()) { "AppEngine.create: appId is required" }
        // Codec memory and telemetry are set up before the engine exists, because resolveCodec and
        // resolveVideo read DeviceTelemetry.current.
        CodecMemory.apply(context)
        // The region is set before load().
        DeviceTelemetry.region = options.region.code
        DeviceTelemetry.load(context)
        if (options.experimentalH264Codec2) {
            CalbeTroVideoEncoderFactory.experimentalH264Codec2 = true
        }
        // Bring diagnostics up before the engine is constructed.
        Diagnostics.configure(context, options.remoteDiagnostics)
        val engine = AppEngine(context, appId, eventHandler, options)
        // Encoder compatibility check, run when it is due.
        EncoderSelfTest.runOnceIfDue(context, options.encoderSelfTest)
        return engine
    }

    /** Run the encoder self-test and report the result to [callback]. */
    @JvmStatic
    fun runEncoderSelfTest(
        context: Context,
        callback: (AppEncoderSelfTestResult) -> Unit,
    ) {
        EncoderSelfTest.run(context, callback)
    }

        /**
          * Which video codecs this device can encode and decode — hardware encoders
          * from the encoder factory, decoders from Android's `MediaCodecList`.
          */
        @JvmStatic
        fun getSupportedVideoCodecs(context: Context): List<AppVideoCodecCapability> {
            fun hasDecoder(infos: List<MediaCodecInfo>, mime: String): Boolean =
                infos.any { !it.isEncoder && it.supportedTypes.any { t -> t.equals(mime, ignoreCase = true) } }

            // If the codec list can't be read, it is treated as empty, so H264 and H265 report no
            // decoder.
            val infos = runCatching { MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.toList() }.getOrElse { emptyList() }
            val codecs = listOf(
                Triple("video/VP8", MediaFormat.MIMETYPE_VIDEO_VP8, true),
                Triple("video/VP9", MediaFormat.MIMETYPE_VIDEO_VP9, true),
                Triple("video/H264", MediaFormat.MIMETYPE_VIDEO_AVC, false),
                Triple("video/H265", MediaFormat.MIMETYPE_VIDEO_HEVC, false),
                Triple("video/AV1", MediaFormat.MIMETYPE_VIDEO_AV1, true),
            )
            return codecs.map { (sdp, mime, software) ->
                // VP8/VP9/AV1 have a bundled software codec, so they work even without a
                // hardware one; H264/H265 depend on the device's codecs.
                val hw = CalbeTroVideoEncoderFactory.findHardwareEncoder(mime) != null
                val enc = hw || software
                // Decode counts as supported with either the bundled software codec or any device decoder
                // for the MIME type.
                val dec = software || hasDecoder(infos, mime)
                AppVideoCodecCapability(sdp, hw, enc, dec)
            }
        }
    }
}
