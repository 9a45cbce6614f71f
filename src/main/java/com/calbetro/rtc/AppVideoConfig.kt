package com.calbetro.rtc

/**
 * High-level video quality configuration.
 *
 * @property height Max capture/publish height.
 * @property fps Max capture/publish frame rate.
 * @property maxBitrate Bitrate cap in bps.
 * @property simulcast null = auto, true/false to force.
 * @property codec VP8 / VP9 / H264 / AUTO.
 * @property degradation How the encoder should scale when CPU or bandwidth constrained.
 * @property minBitrate Encoder floor in bps.
 */
data class AppVideoConfig @JvmOverloads constructor(
    val height: Int = 0,
    val fps: Int = 30,
    val maxBitrate: Int = 0,
    val simulcast: Boolean? = null,
    val codec: AppVideoCodec = AppVideoCodec.AUTO,
    val degradation: AppVideoDegradation = AppVideoDegradation.AUTO,
    val minBitrate: Int = 0,
    /** Preferred config strategy. Defaults to `STABLE_HD`. */
    val mode: AppVideoMode = AppVideoMode.STABLE_HD,
)
