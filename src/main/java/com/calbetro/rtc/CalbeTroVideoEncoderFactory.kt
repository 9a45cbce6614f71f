/*
 * Builds WebRTC video encoders that prefer a platform MediaCodec hardware encoder and fall back to
 * software. A hardware encoder must pass checks on vendor name, API level, device model and H264
 * feature flags. The public factory lazily composes a SimulcastVideoEncoderFactory: its primary
 * path offers only hardware encoders, and its fallback path pairs hardware with software. Each
 * encoder either path creates is wrapped so that its calls run on its own single thread. Companion
 * state is shared across the process: mime types forced to software, failure listeners and an H264
 * Codec2 flag. Every lookup reads it again, so changes affect later calls.
 */
package com.calbetro.rtc

import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import java.util.concurrent.Callable
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.CalbeTroEncoderBridge
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.EglBase14
import livekit.org.webrtc.SimulcastVideoEncoderFactory
import livekit.org.webrtc.SoftwareVideoEncoderFactory
import livekit.org.webrtc.VideoCodecInfo
import livekit.org.webrtc.VideoCodecStatus
import livekit.org.webrtc.VideoEncoder
import livekit.org.webrtc.VideoEncoderFactory
import livekit.org.webrtc.VideoEncoderFallback
import livekit.org.webrtc.VideoFrame

/**
 * The eglContext decides whether Surface input is possible, since only an EglBase14.Context
 * enables it, and that in turn changes which codecs are advertised.
 */
class CalbeTroVideoEncoderFactory(
    private val eglContext: EglBase.Context,
) : VideoEncoderFactory {

    /**
     * Built on first use, so MediaCodecList is not queried until codecs or an encoder are first
     * requested; the same HardwareEncoders instance serves both the primary and fallback paths.
     */
    private val delegate: VideoEncoderFactory by lazy {
        val hw = HardwareEncoders(eglContext)
        val sw = SoftwareVideoEncoderFactory()
        SimulcastVideoEncoderFactory(PerLayerThread(hw), PerLayerThread(HardwareThenSoftware(hw, sw)))
    }

    /**
     * The fallback path lists hardware codecs followed by software ones, so the same codec can
     * appear more than once; entries whose name and params both match collapse to the first
     * occurrence.
     */
    override fun getSupportedCodecs(): Array<VideoCodecInfo> =
        delegate.supportedCodecs.distinctBy { it.name to it.params }.toTypedArray()

    override fun createEncoder(info: VideoCodecInfo): VideoEncoder? = delegate.createEncoder(info)

    companion object {
        // Passed to every hardware encoder as keyFrameIntervalSec, in seconds.
        private const val PERIODIC_KEY_FRAME_INTERVAL_S = 3600

        // Mime types are stored and looked up in lowercase, so "VIDEO/AVC" and "video/avc" are one
        // entry; forcedSoftwareKey sorts them, so the same set always yields the same string
        // whatever order entries were added.
        private val softwareOnly = CopyOnWriteArraySet<String>()
        internal fun forceSoftware(mime: String) { softwareOnly.add(mime.lowercase()) }
        internal fun isForcedSoftware(mime: String): Boolean = softwareOnly.contains(mime.lowercase())
        internal fun forcedSoftwareKey(): String = softwareOnly.sorted().joinToString(",")

        private val failureListeners = CopyOnWriteArraySet<(codec: String, detail: String) -> Unit>()
        internal fun addFailureListener(l: (String, String) -> Unit) { failureListeners.add(l) }
        internal fun removeFailureListener(l: (String, String) -> Unit) { failureListeners.remove(l) }
        internal fun reportFailure(codec: String, detail: String) {
            // runCatching keeps one throwing listener from skipping the rest or propagating into
            // encoder calls; the copy-on-write set lets listeners be added or removed while this
            // loop iterates.
            for (l in failureListeners) { runCatching { l(codec, detail) } }
        }

        // Consulted only below Android Q, where MediaCodecInfo cannot report hardware
        // acceleration, so a name must start with one of these to count as hardware.
        internal val HARDWARE_PREFIXES = arrayOf(
            "OMX.qcom.", "c2.qti.",
            "OMX.Exynos.", "c2.exynos.",
            "OMX.MTK.", "c2.mtk.",
            "OMX.hisi.", "c2.hisi.",
            "OMX.Intel.",
            "c2.unisoc.", "OMX.sprd.",
        )

        // A name with any of these prefixes is rejected on every API level, even if the platform
        // reports it as hardware accelerated.
        private val SOFTWARE_PREFIXES = arrayOf("OMX.google.", "c2.android.", "OMX.SEC.")

        private val H264_PROVEN_PREFIXES = arrayOf("OMX.qcom.", "OMX.Exynos.")

        // On these Build.MODEL values H264 hardware encoding is refused outright; exact,
        // case-sensitive match.
        private val H264_EXCEPTION_MODELS = listOf("SAMSUNG-SGH-I337", "Nexus 7", "Nexus 4")

        private fun isExynos(name: String): Boolean =
            name.startsWith("OMX.Exynos.", ignoreCase = true) ||
                name.startsWith("c2.exynos.", ignoreCase = true)

        private fun isMediaTek(name: String): Boolean =
            name.startsWith("OMX.MTK.", ignoreCase = true) ||
                name.startsWith("c2.mtk.", ignoreCase = true)

        private fun isProvenH264(name: String): Boolean =
            H264_PROVEN_PREFIXES.any { name.startsWith(it, ignoreCase = true) }

        // Reads a system property through reflection; any failure yields false, and only "1" or a
        // case-insensitive "true" counts as set.
        private fun systemFlag(key: String): Boolean {
            return runCatching {
                val cls = Class.forName("android.os.SystemProperties")
                val v = cls.getMethod("get", String::class.java)
                    .invoke(null, key) as? String
                v == "1" || v.equals("true", true)
            }.getOrDefault(false)
        }

        // Volatile so a value set on one thread is seen by encoder lookups on others.
        @Volatile
        internal var experimentalH264Codec2: Boolean = false

        // Enabled if any one of telemetry, this field or the debug property says so; each call
        // re-reads all three.
        internal fun h264Codec2Enabled(): Boolean =
            DeviceTelemetry.current.h264Codec2 ||
                experimentalH264Codec2 ||
                systemFlag("debug.calbetro.h264codec2")

        // Proven vendor prefixes never take the Codec2 path, whatever the flags say.
        internal fun isCodec2H264(name: String): Boolean =
            !isProvenH264(name) && h264Codec2Enabled()

        // The ByteBuffer mode can only be on when the Codec2 path is enabled too.
        internal fun h264ByteBufferEnabled(): Boolean =
            h264Codec2Enabled() &&
                (DeviceTelemetry.current.h264ByteBuffer ||
                    systemFlag("debug.calbetro.h264bytebuffer"))

        // High profile is offered only for Exynos encoders whose video/avc capabilities list
        // AVCProfileHigh; every other encoder, or a capability lookup that throws, gives false.
        private fun supportsH264HighProfile(codec: MediaCodecInfo): Boolean {
            val name = codec.name
            if (!isExynos(name)) return false
            val caps = runCatching { codec.getCapabilitiesForType("video/avc") }
                .getOrNull() ?: return false
            return caps.profileLevels.any { it.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh }
        }

        // Checks run in order and the first failure wins. For example, on API 29+ a non-alias,
        // hardware-accelerated c2.qti encoder passes the vendor checks, but for video/avc it is
        // not a proven prefix, so it passes only if h264Codec2Enabled().
        internal fun isUsableHardwareEncoder(info: MediaCodecInfo, mime: String): Boolean {
            if (!info.isEncoder) return false
            if (info.supportedTypes.none { it.equals(mime, ignoreCase = true) }) return false
            val name = info.name
            if (SOFTWARE_PREFIXES.any { name.startsWith(it, ignoreCase = true) }) return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (info.isAlias || !info.isHardwareAccelerated) return false
            } else {
                if (HARDWARE_PREFIXES.none { name.startsWith(it, ignoreCase = true) }) return false
            }
            if (mime.equals("video/avc", ignoreCase = true) &&
                Build.MODEL in H264_EXCEPTION_MODELS
            ) return false
            if (mime.equals("video/avc", ignoreCase = true) &&
                !isProvenH264(name) && !h264Codec2Enabled()
            ) return false
            return true
        }

        // A mime forced to software hides every hardware encoder from all callers of this method;
        // findPlatformHardwareEncoder skips that check.
        internal fun findHardwareEncoder(mime: String): MediaCodecInfo? =
            if (isForcedSoftware(mime)) null else findPlatformHardwareEncoder(mime)

        // Returns the first usable encoder in MediaCodecList order; an exception while listing
        // gives null.
        internal fun findPlatformHardwareEncoder(mime: String): MediaCodecInfo? =
            runCatching {
                MediaCodecList(MediaCodecList.REGULAR_CODECS)
                    .codecInfos
                    .firstOrNull { isUsableHardwareEncoder(it, mime) }
            }.getOrNull()

        // Accepts the encoder only if it has a Surface color format usable with an EglBase14
        // context, or else a YUV color format.
        private fun findEncoder(
            type: CalbeTroEncoderBridge.Codec,
            eglContext: EglBase.Context,
        ): MediaCodecInfo? {
            val mime = CalbeTroEncoderBridge.mimeOf(type)
            val codec = findHardwareEncoder(mime) ?: return null
            val caps = runCatching { codec.getCapabilitiesForType(mime) }.getOrNull() ?: return null
            val hasSurface = eglContext is EglBase14.Context &&
                CalbeTroEncoderBridge.surfaceColorFormat(caps) != null
            if (!hasSurface && CalbeTroEncoderBridge.yuvColorFormat(caps) == null) return null
            return codec
        }

        // Maps short codec names case-insensitively to mime types; the result respects
        // forced-software state because it goes through findHardwareEncoder.
        internal fun describe(codec: String): String {
            val mime = when (codec.lowercase()) {
                "h264" -> "video/avc"
                "vp8" -> "video/x-vnd.on2.vp8"
                "vp9" -> "video/x-vnd.on2.vp9"
                "av1" -> "video/av01"
                "h265" -> "video/hevc"
                else -> return "encoder=unknown codec=$codec"
            }
            val hw = findHardwareEncoder(mime)
            return if (hw != null) "encoder=${hw.name} mime=$mime hardware=true"
            else "encoder=software mime=$mime hardware=false"
        }
    }

    private class HardwareEncoders(
        private val eglContext: EglBase.Context,
    ) : VideoEncoderFactory {

        /**
         * Codecs are probed in the order VP8, VP9, H264, AV1, H265. An H264 encoder that supports
         * High profile yields two entries, High first and then baseline.
         */
        override fun getSupportedCodecs(): Array<VideoCodecInfo> {
            val out = ArrayList<VideoCodecInfo>()
            for (type in arrayOf(
                CalbeTroEncoderBridge.Codec.VP8,
                CalbeTroEncoderBridge.Codec.VP9,
                CalbeTroEncoderBridge.Codec.H264,
                CalbeTroEncoderBridge.Codec.AV1,
                CalbeTroEncoderBridge.Codec.H265,
            )) {
                val codec = findEncoder(type, eglContext) ?: continue
                if (type == CalbeTroEncoderBridge.Codec.H264 && supportsH264HighProfile(codec)) {
                    out.add(VideoCodecInfo(
                        type.name,
                        CalbeTroEncoderBridge.codecProperties(type, highProfile = true),
                        emptyList(),
                    ))
                }
                out.add(VideoCodecInfo(
                    type.name,
                    CalbeTroEncoderBridge.codecProperties(type, highProfile = false),
                    emptyList(),
                ))
            }
            return out.toTypedArray()
        }

        /** Uses Surface input when a GL context and a surface color format are available. */
        private fun createEncoder(
            info: VideoCodecInfo,
            type: CalbeTroEncoderBridge.Codec,
            eglRef: EglBase.Context,
        ): VideoEncoder? {
            // The encoder is looked up again here, so forced-software or flag changes since
            // getSupportedCodecs can make this return null.
            val codec = findEncoder(type, eglRef) ?: return null
            val mime = CalbeTroEncoderBridge.mimeOf(type)
            val caps = runCatching { codec.getCapabilitiesForType(mime) }.getOrNull() ?: return null

            // Validate H264 profile.
            if (type == CalbeTroEncoderBridge.Codec.H264) {
                // The requested params must match one of the two H264 profiles; a High request is
                // also refused when the chosen encoder lacks High profile.
                val high = CalbeTroEncoderBridge.isSameH264Profile(
                    info.params,
                    CalbeTroEncoderBridge.codecProperties(type, highProfile = true),
                )
                val baseline = CalbeTroEncoderBridge.isSameH264Profile(
                    info.params,
                    CalbeTroEncoderBridge.codecProperties(type, highProfile = false),
                )
                if (!high && !baseline) return null
                if (high && !supportsH264HighProfile(codec)) return null
            }

            val codecName = codec.name
            // Same rule as isCodec2H264, applied to the encoder chosen here.
            val isCodec2H264 = type == CalbeTroEncoderBridge.Codec.H264 &&
                !isProvenH264(codecName) && h264Codec2Enabled()
            val isByteBuffer = isCodec2H264 && h264ByteBufferEnabled()

            // Pick input mode: Surface if GL context available.
            // If the ByteBuffer gate is on, no shared context is passed, so input goes through ByteBuffers.
            val surfaceRefForCreate: EglBase14.Context? =
                if (isByteBuffer) null
                else (eglRef as? EglBase14.Context)
            // A Surface format is looked up only when a shared EglBase14 context will be passed;
            // otherwise only YUV input remains.
            val surfaceFormat = if (surfaceRefForCreate != null)
                CalbeTroEncoderBridge.surfaceColorFormat(caps) else null
            val yuvFormat = CalbeTroEncoderBridge.yuvColorFormat(caps)

            if (surfaceFormat == null && yuvFormat == null) return null
            if (isCodec2H264) {
                AppEngine.debug(
                    "h264: codec2 path encoder=$codecName input=${if (surfaceFormat != null) "surface" else "bytebuffer"}"
                )
            }

            // For example, a qcom VP8 encoder gets 15000 ms and any MediaTek encoder gets 20000
            // ms. The VP8 qcom case is checked first, and every other encoder gets 0.
            val forcedInterval = forcedKeyFrameIntervalMs(type, codecName)
            val adjuster = bitrateAdjuster(type, codecName)
            val inner = CalbeTroEncoderBridge.createHardwareEncoder(
                codecName = codecName,
                type = type,
                surfaceColorFormat = surfaceFormat,
                yuvColorFormat = yuvFormat,
                params = info.params,
                keyFrameIntervalSec = PERIODIC_KEY_FRAME_INTERVAL_S,
                forcedKeyFrameIntervalMs = forcedInterval,
                adjuster = adjuster,
                sharedContext = surfaceRefForCreate,
                h264Tweaks = isCodec2H264,
            )
            // Codec2 H264 encoders are wrapped in H264FixingEncoder; its callback reports a
            // failure naming the offending profile id.
            return if (!isCodec2H264) inner else
                H264FixingEncoder(inner) { id ->
                    reportFailure(info.name, "h264 profile $id is not constrained baseline")
                }
        }

        override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
            // An unknown codec name gives null rather than an error.
            val type = CalbeTroEncoderBridge.typeOf(info.name) ?: return null
            return createEncoder(info, type, eglContext)
        }

        private fun forcedKeyFrameIntervalMs(type: CalbeTroEncoderBridge.Codec, name: String): Int =
            when {
                type == CalbeTroEncoderBridge.Codec.VP8 &&
                    name.startsWith("OMX.qcom.", ignoreCase = true) -> 15000
                isMediaTek(name) -> 20000
                else -> 0
            }

        /**
         * Exynos VP8 gets DYNAMIC and other Exynos codecs FRAMERATE; MediaTek gets FRAMERATE for
         * every codec; all other encoders get NONE.
         */
        private fun bitrateAdjuster(type: CalbeTroEncoderBridge.Codec, name: String): CalbeTroEncoderBridge.Adjuster =
            if (isExynos(name)) {
                if (type == CalbeTroEncoderBridge.Codec.VP8) CalbeTroEncoderBridge.Adjuster.DYNAMIC
                else CalbeTroEncoderBridge.Adjuster.FRAMERATE
            } else if (isMediaTek(name)) {
                CalbeTroEncoderBridge.Adjuster.FRAMERATE
            } else {
                CalbeTroEncoderBridge.Adjuster.NONE
            }
    }

    private class HardwareThenSoftware(
        private val hardware: VideoEncoderFactory,
        private val software: VideoEncoderFactory,
    ) : VideoEncoderFactory {

        override fun getSupportedCodecs(): Array<VideoCodecInfo> =
            hardware.supportedCodecs + software.supportedCodecs

        /**
         * Both factories are asked every time, so a software encoder is created even when hardware
         * succeeds. In VideoEncoderFallback the first argument is the fallback and the second the
         * primary, so hardware is tried first.
         */
        override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
            val hw = hardware.createEncoder(info)
            val sw = software.createEncoder(info)
            return when {
                hw != null && sw != null -> VideoEncoderFallback(sw, hw)
                hw != null -> hw
                else -> sw
            }
        }
    }

    private class LayerEncoder(
        private val e: VideoEncoder,
        private val codecName: String,
    ) : VideoEncoder {

        /**
         * One worker thread handles all calls for this encoder. It exits after 30 idle seconds and
         * is recreated on the next submit; being a daemon thread, it does not keep the process
         * alive.
         */
        private val executor: ThreadPoolExecutor =
            ThreadPoolExecutor(1, 1, 30L, TimeUnit.SECONDS, LinkedBlockingQueue()).apply {
                allowCoreThreadTimeOut(true)
                threadFactory = java.util.concurrent.ThreadFactory { r ->
                    Thread(r, "calbetro-encoder").apply { isDaemon = true }
                }
            }

        /**
         * Blocks the caller until the block finishes on the worker; an exception thrown inside
         * comes back wrapped in ExecutionException by future.get().
         */
        private fun <T> on(block: () -> T): T {
            val future = executor.submit(Callable<T> { block() })
            return future.get()
        }

        /**
         * Written by initEncode and read by encodeInner to learn the configured frame size.
         */
        @Volatile private var s: VideoEncoder.Settings? = null

        override fun initEncode(t: VideoEncoder.Settings, cb: VideoEncoder.Callback): VideoCodecStatus =
            on {
                s = t
                val status = try { e.initEncode(t, cb) } catch (err: Throwable) {
                    reportFailure(codecName, "init threw $err"); throw err
                }
                // FALLBACK_SOFTWARE is an expected result and is not reported as a failure.
                if (status != VideoCodecStatus.OK && status != VideoCodecStatus.FALLBACK_SOFTWARE)
                    reportFailure(codecName, "init status=$status")
                status
            }

        override fun release(): VideoCodecStatus = on { e.release() }

        override fun encode(f: VideoFrame, info: VideoEncoder.EncodeInfo): VideoCodecStatus =
            on {
                val status = try { encodeInner(f, info) } catch (err: Throwable) {
                    reportFailure(codecName, "encode threw $err"); throw err
                }
                // Only ERROR is reported; other non-OK statuses pass through silently.
                if (status == VideoCodecStatus.ERROR)
                    reportFailure(codecName, "encode status=$status")
                status
            }

        /**
         * When the settings have a positive size that differs from the frame, the whole frame is
         * scaled to match. For example, a 1280x720 buffer with 640x360 settings is cropAndScaled
         * to 640x360. The scaled buffer is released after encoding, even if encode throws.
         */
        private fun encodeInner(f: VideoFrame, info: VideoEncoder.EncodeInfo): VideoCodecStatus {
            val ts = s
            if (ts != null && ts.width > 0 && ts.height > 0 &&
                (f.buffer.width != ts.width || f.buffer.height != ts.height)
            ) {
                val scaled = f.buffer.cropAndScale(
                    0, 0, f.buffer.width, f.buffer.height, ts.width, ts.height,
                )
                val adapted = VideoFrame(scaled, f.rotation, f.timestampNs)
                try { return e.encode(adapted, info) } finally { scaled.release() }
            }
            return e.encode(f, info)
        }

        override fun setRateAllocation(alloc: VideoEncoder.BitrateAllocation, fps: Int): VideoCodecStatus =
            on { e.setRateAllocation(alloc, fps) }

        override fun setRates(rcParameters: VideoEncoder.RateControlParameters): VideoCodecStatus =
            on { e.setRates(rcParameters) }

        override fun getScalingSettings(): VideoEncoder.ScalingSettings = on { e.scalingSettings }

        override fun getResolutionBitrateLimits(): Array<VideoEncoder.ResolutionBitrateLimits> =
            on { e.resolutionBitrateLimits }

        override fun getImplementationName(): String = on { e.implementationName }

        override fun getEncoderInfo(): VideoEncoder.EncoderInfo = on { e.encoderInfo }

        /**
         * Unlike the other calls, this one and isHardwareEncoder run on the caller's thread, not
         * the worker.
         */
        override fun createNative(webrtcEnvRef: Long): Long = e.createNative(webrtcEnvRef)

        override fun isHardwareEncoder(): Boolean = e.isHardwareEncoder
    }

    /**
     * Supported codecs pass straight through; every encoder the inner factory creates is wrapped
     * in a LayerEncoder that uses the requested codec name when reporting failures.
     */
    private class PerLayerThread(
        private val inner: VideoEncoderFactory,
    ) : VideoEncoderFactory {

        override fun getSupportedCodecs(): Array<VideoCodecInfo> = inner.supportedCodecs

        override fun createEncoder(info: VideoCodecInfo): VideoEncoder? {
            val e = inner.createEncoder(info) ?: return null
            return LayerEncoder(e, info.name)
        }
    }
}
