package com.calbetro.rtc

import android.content.Context
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.Log
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.participant.BackupVideoCodec
import io.livekit.android.room.participant.VideoTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.VideoEncoding
import io.livekit.android.room.track.VideoPreset169
import io.livekit.android.util.LoggingLevel
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.RtpParameters
import timber.log.Timber

class AppEngine {

    companion object {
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

        private val sharedEgl: EglBase by lazy { EglBase.create() }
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

    // ULTRA_HD_4K gate — one-time probe for a hardware encoder of the codec
    // the SDK will actually publish with. Without one, ULTRA_HD_4K is
    // downgraded to STABLE_HD.
    private val ultraHdGate by lazy {
        val can4k = CalbeTroVideoEncoderFactory.findHardwareEncoder(
            mimeOfCodec(resolveCodec(AppVideoCodec.AUTO)),
        ) != null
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
            videoTrackCaptureDefaults = LocalVideoTrackOptions(capture = capture),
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
        DeviceTelemetry.setRegion(options.region.code)
        DeviceTelemetry.load(context)
        if (options.experimentalH264Codec2) {
            CalbeTroVideoEncoderFactory.setExperimentalH264Codec2(true)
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
    }
}
