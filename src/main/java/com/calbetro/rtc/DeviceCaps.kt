package com.calbetro.rtc

/**
 * Clamps a publisher ladder rung to the limits in a [DeviceVideoConfig] and resolves the
 * codec to request.
 */
internal object DeviceCaps {

    /** A clamped ladder rung describing what the encoder should target. */
    data class Caps(
        val height: Int,
        val fps: Int,
        val maxBitrate: Int,
        val simulcast: Boolean,
    )

    private val HEIGHTS = intArrayOf(360, 540, 720, 1080, 1440, 2160)

    /**
     * Caps height, fps and bitrate of [c] to the limits in [cfg] (a non-positive limit is
     * ignored) and turns simulcast off if [cfg] disables it.
     */
    fun apply(c: Caps, cfg: DeviceVideoConfig): Caps {
        // Pick the largest supported resolution <= maxHeight (floor to the smallest if none).
        val cappedHeight = if (cfg.maxHeight > 0 && c.height > cfg.maxHeight) {
            // maxHeight 800 gives 720. maxHeight 200 gives 360, which is still above the limit.
            HEIGHTS.filter { it <= cfg.maxHeight }.maxOrNull() ?: HEIGHTS.first()
        } else {
            // A height off the HEIGHTS list passes through unchanged when it is already within the
            // limit.
            c.height
        }
        val cappedFps = if (cfg.maxFps > 0) minOf(c.fps, cfg.maxFps) else c.fps
        // maxBitrateKbps <= 0 disables the bitrate cap.
        val capBitrate = cfg.maxBitrateKbps.toLong() * 1000L
        val cappedBitrate = if (capBitrate > 0L && c.maxBitrate > capBitrate) {
            // This fits in Int because it is below c.maxBitrate, which is an Int.
            capBitrate.toInt()
        } else {
            c.maxBitrate
        }
        return c.copy(
            height = cappedHeight,
            fps = cappedFps,
            maxBitrate = cappedBitrate,
            simulcast = c.simulcast && !cfg.disableSimulcast,
        )
    }

    /** The codec to request: a forced codec wins; a preferred codec applies only to AUTO. */
    fun codec(app: AppVideoCodec, cfg: DeviceVideoConfig): AppVideoCodec {
        // forceCodec overrides even an explicit app choice. A null or unknown string falls
        // through.
        codecOf(cfg.forceCodec)?.let { return it }
        if (app == AppVideoCodec.AUTO) codecOf(cfg.preferCodec)?.let { return it }
        return app
    }

    /**
     * Matching is exact and case-sensitive; any other string, including "H264", maps to null.
     */
    private fun codecOf(s: String?): AppVideoCodec? = when (s) {
        "h264" -> AppVideoCodec.H264
        "vp8" -> AppVideoCodec.VP8
        "av1" -> AppVideoCodec.AV1
        "h265" -> AppVideoCodec.H265
        else -> null
    }
}
