package com.calbetro.rtc

/**
 * Join options for a single join call.
 */
data class AppJoinOptions @JvmOverloads constructor(
  val role: AppRole = AppRole.HOST,
  /** Publish local camera on join (default off). */
  val camera: Boolean = false,
  /** Publish local mic on join. */
  val microphone: Boolean = true
)
