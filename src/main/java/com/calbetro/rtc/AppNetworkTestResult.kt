package com.calbetro.rtc

/**
 * Result of a network probe.
 */
data class AppNetworkTestResult(
  /** Quality of the upstream link. */
  val uplinkQuality: AppNetworkQuality,
  /** Quality of the downstream link. */
  val downlinkQuality: AppNetworkQuality,
  /** Round-trip time in milliseconds. */
  val rttMs: Int,
  /** Jitter in milliseconds. */
  val jitterMs: Int,
  /** Upstream packet loss. */
  val uplinkLoss: Float,
  /** Downstream packet loss. */
  val downlinkLoss: Float,
  /** Error message, or null. */
  val error: String? = null,
)
