package com.calbetro.rtc

/**
 * Java callers get overloads that omit trailing defaults only, so add new options at the end;
 * reordering breaks positional calls from Java and Kotlin. As a data class, copy() changes single
 * options.
 */
data class AppEngineOptions @JvmOverloads constructor(
  /** The audio tuning stance; defaults to `CALL`. */
  val audioScenario: AppAudioScenario = AppAudioScenario.CALL,
  /** The video config for this engine. */
  val video: AppVideoConfig = AppVideoConfig(),
  /** Set true to use software echo cancellation; off by default. */
  val softwareEchoCancellation: Boolean = false,
  /** The microphone-capture options for this engine. */
  val audio: AppAudioOptions = AppAudioOptions(),
  /** Adaptive video stream setting; `null` leaves it unset. */
  val adaptiveStream: Boolean? = null,
  /** Auto-recover stalled video; on by default. */
  val autoRecoverStalledVideo: Boolean = true,
  /** Run the video encoder self-test; on by default. */
  val encoderSelfTest: Boolean = true,
  /** The region to connect to; [AppRegion.AUTO] by default. */
  val region: AppRegion = AppRegion.AUTO,
  /** Report diagnostics remotely; on by default. */
  val remoteDiagnostics: Boolean = true,
  /** The cloud proxy mode, default [AppCloudProxy.AUTO]. */
  val cloudProxy: AppCloudProxy = AppCloudProxy.AUTO,
  /** Audience-latency preset, default [AppAudienceLatency.ULTRA_LOW]. */
  val audienceLatency: AppAudienceLatency = AppAudienceLatency.ULTRA_LOW,
  /** Opt into the experimental H.264 codec; false by default. */
  val experimentalH264Codec2: Boolean = false,
)
