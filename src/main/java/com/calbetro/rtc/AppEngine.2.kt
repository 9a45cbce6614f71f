package com.calbetro.rtc

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.os.Build
import android.util.Log
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.AudioBufferCallbackDispatcher
import io.livekit.android.audio.AudioProcessorOptions
import io.livekit.android.room.Room
import io.livekit.android.room.track.VideoTrack
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.VideoSource
import timber.log.Timber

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
    private var proxyState: AppProxyState = AppProxyState.DIRECT

    internal var statsJob: Job? = null
    private val localViews = LinkedHashSet<AppVideoView>()
    private val remoteViews = LinkedHashSet<AppVideoView>()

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

    companion object {
        private const val TAG = "CalbeTroRTC"
        private const val VP8_MIME = "video/x-vnd.on2.vp8"

        @Volatile
        private var debugSink: ((String) -> Unit)? = null
        private var debugTree: Timber.Tree? = null
        private var hardwareTierCache: Pair<String, Boolean>? = null

        val sharedEgl: EglBase by lazy { EglBase.create() }
        private val HEIGHTS = intArrayOf(360, 540, 720, 1080, 1440, 2160)

        /// True when the hardware encoder for the `AUTO` codec supports 3840x2160
        /// in either orientation; computed once.
        private val ultraHdGate: Boolean by lazy {
            // Any failure while probing the codec leaves the gate false; the lazy value is never
            // recomputed.
            try {
                val codec = resolveCodec(AppVideoCodec.AUTO)
                val mime = mimeOfCodec(codec)
                val encoder = CalbeTroVideoEncoderFactory.findHardwareEncoder(mime)
                // With no hardware encoder or no video capabilities for the MIME type, the gate is
                // false.
                val caps = encoder?.getCapabilitiesForType(mime)?.videoCapabilities ?: return@lazy false
                caps.isSizeSupported(3840, 2160) || caps.isSizeSupported(2160, 3840)
            } catch (e: Throwable) { false }
        }
    }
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
    private val trackWaiters = LinkedHashSet<AppVideoView>()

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
        micGain.setClearVoice(options.audio.effectiveNoiseSuppression == AppNoiseSuppression.CLEAR)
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

    // BLUETOOTH_CONNECT is a runtime permission only from API 31.
    private fun hasBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT < 31 ||
            appContext.checkSelfPermission("android.permission.BLUETOOTH_CONNECT") == 0
}
