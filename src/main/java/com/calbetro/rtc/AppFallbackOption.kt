package com.calbetro.rtc

/**
 * Which fallback tier the connection landed on.
 */
enum class AppFallbackOption {
  /**
   * Declared order runs from no fallback to audio only; ordinals follow it.
   */
  NONE,
  VIDEO_LOW_QUALITY,
  AUDIO_ONLY,
}
