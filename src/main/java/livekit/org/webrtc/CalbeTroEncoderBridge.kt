package livekit.org.webrtc

import android.media.MediaCodecInfo

/**
 * Public facade over the `org.webrtc` encoder internals that the CalbeTro
 * hardware encoder needs, so callers outside this package can select codecs,
 * color formats and profiles and build hardware encoders.
 */
object CalbeTroEncoderBridge {

    /**
     * Codecs the hardware encoder factory supports. Names MUST equal the
     * engine [VideoCodecMimeType] names, because [engine] resolves them by name.
     */
    enum class Codec(val mime: String) {
        /**
         * Each mime is the MediaCodec MIME type for that codec. typeOf matches only the enum name,
         * so these strings never take part in SDP lookup.
         */
        VP8("video/x-vnd.on2.vp8"),
        VP9("video/x-vnd.on2.vp9"),
        H264("video/avc"),
        AV1("video/av01"),
        H265("video/hevc");

        /**
         * valueOf throws IllegalArgumentException when the engine enum has no constant with this
         * exact name. Renaming an entry here therefore fails at the first call, not at compile
         * time.
         */
        internal fun engine(): VideoCodecMimeType = VideoCodecMimeType.valueOf(name)
    }

    /**
     * Maps a negotiated SDP codec name to the matching [Codec], or null when
     * this factory does not support it. Matches by exact enum name.
     */
    fun typeOf(sdpName: String): Codec? = Codec.values().firstOrNull { it.name == sdpName }

    /** The MediaCodec MIME string of [type]. */
    fun mimeOf(type: Codec): String = type.mime

    /** @see MediaCodecUtils.isHardwareAccelerated */
    fun isHardwareAccelerated(info: MediaCodecInfo): Boolean =
        MediaCodecUtils.isHardwareAccelerated(info)

    /** @see MediaCodecUtils.isSoftwareOnly */
    fun isSoftwareOnly(info: MediaCodecInfo): Boolean = MediaCodecUtils.isSoftwareOnly(info)

    /**
     * The texture-buffer surface color format supported by the encoder, or
     * null when it supports none of [MediaCodecUtils.TEXTURE_COLOR_FORMATS].
     */
    fun surfaceColorFormat(caps: MediaCodecInfo.CodecCapabilities): Int? =
        MediaCodecUtils.selectColorFormat(MediaCodecUtils.TEXTURE_COLOR_FORMATS, caps)

    /**
     * The YUV color format supported by the encoder, or null when it supports
     * none of [MediaCodecUtils.ENCODER_COLOR_FORMATS].
     */
    fun yuvColorFormat(caps: MediaCodecInfo.CodecCapabilities): Int? =
        MediaCodecUtils.selectColorFormat(MediaCodecUtils.ENCODER_COLOR_FORMATS, caps)

    /** Codec profile properties for [type], optionally with the high profile. */
    fun codecProperties(type: Codec, highProfile: Boolean): Map<String, String> =
        MediaCodecUtils.getCodecProperties(type.engine(), highProfile)

    /** @see H264Utils.isSameH264Profile */
    fun isSameH264Profile(params1: Map<String, String>, params2: Map<String, String>): Boolean =
        H264Utils.isSameH264Profile(params1, params2)

    /**
     * Builds a hardware encoder for [type] using the encoder [codecName], its
     * [surfaceColorFormat]/[yuvColorFormat] and the codec [params]. The
     * [adjuster] strategy maps to a shipped [BitrateAdjuster].
     */
    fun createHardwareEncoder(
        codecName: String,
        type: Codec,
        surfaceColorFormat: Int?,
        yuvColorFormat: Int?,
        params: Map<String, String>,
        keyFrameIntervalSec: Int,
        forcedKeyFrameIntervalMs: Int,
        adjuster: Adjuster,
        sharedContext: EglBase14.Context?,
        /**
         * When true, `CalbeTroHardwareVideoEncoder` is instantiated; when
         * false, the stock `HardwareVideoEncoder` is used.
         */
        h264Tweaks: Boolean = false,
    ): VideoEncoder {
        return if (h264Tweaks) {
            // This takes the same arguments as the stock branch plus a trailing true. Keep both
            // argument lists in step when either constructor changes.
            CalbeTroHardwareVideoEncoder(
                MediaCodecWrapperFactoryImpl(),
                codecName,
                type.engine(),
                surfaceColorFormat,
                yuvColorFormat,
                params,
                keyFrameIntervalSec,
                forcedKeyFrameIntervalMs,
                create(adjuster),
                sharedContext,
                true,
            )
        } else {
            HardwareVideoEncoder(
                MediaCodecWrapperFactoryImpl(),
                codecName,
                type.engine(),
                surfaceColorFormat,
                yuvColorFormat,
                params,
                keyFrameIntervalSec,
                forcedKeyFrameIntervalMs,
                create(adjuster),
                sharedContext,
            )
        }
    }

    /** Bitrate adjuster strategy; mapped to a shipped adjuster. */
    enum class Adjuster { NONE, FRAMERATE, DYNAMIC }

    /**
     * Each call builds a fresh adjuster, so two encoders never share bitrate state. The when has
     * no else branch, so adding an Adjuster value fails to compile until it is mapped here.
     */
    private fun create(adjuster: Adjuster): BitrateAdjuster = when (adjuster) {
        Adjuster.DYNAMIC -> DynamicBitrateAdjuster()
        Adjuster.FRAMERATE -> FramerateBitrateAdjuster()
        Adjuster.NONE -> BaseBitrateAdjuster()
    }
}
