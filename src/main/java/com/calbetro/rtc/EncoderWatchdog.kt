package com.calbetro.rtc

/**
 * Reports "no_frames" once when encoder progress stalls longer than unhealthyMs, then stays silent
 * until reset.
 */
class EncoderWatchdog(
    /** Grace before the first keyframe is required. */
    private val firstKeyFrameMs: Long = 4_000,
    /** How long capture/encoder progress may be missing before demotion. */
    private val unhealthyMs: Long = 5_000,
) {

  private var last: EncoderSample? = null
  private var startedAt = -1L
  private var unhealthySince = -1L
  private var tripped = false

  /** Starts or resumes the frame-progress grace timer. */
  fun reset(nowMs: Long) {
    startedAt = nowMs
    last = null
    unhealthySince = -1L
    tripped = false
  }

  /** Clears all baselines; a trip stays in place. */
  fun pause() {
    startedAt = -1L
    last = null
    unhealthySince = -1L
  }

  fun onSample(s: EncoderSample): String? {
    // A trip holds until reset. pause leaves it in place.
    if (tripped) return null
    if (startedAt < 0) startedAt = s.atMs
    val prev = last
    last = s

    // Output alone is not health; dead input or a never-arriving keyframe also demotes.
    val advanced = prev == null || s.framesEncoded > prev.framesEncoded || s.framesSent > prev.framesSent
    val awaitingKey = s.keyFramesEncoded < 1 && (s.atMs - startedAt) > firstKeyFrameMs
    // A first sample with no frames encoded or sent counts as unhealthy.
    val baseline = prev == null && s.framesEncoded <= 0 && s.framesSent <= 0
    val healthy = advanced && !baseline && !awaitingKey

    if (healthy) {
      unhealthySince = -1
      return null
    }
    if (unhealthySince < 0) {
      // Without a usable previous sample, the unhealthy period counts from the start.
      unhealthySince = if (baseline || awaitingKey || prev == null) startedAt else prev.atMs
    }
    // For example, with startedAt 0 and no keyframe, the unhealthy period counts from 0, so a trip
    // happens at the first sample after 5000.
    if (s.atMs - unhealthySince > unhealthyMs) {
      tripped = true
      return "no_frames"
    }
    return null
  }
}
