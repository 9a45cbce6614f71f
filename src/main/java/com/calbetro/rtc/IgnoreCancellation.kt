package com.calbetro.rtc

/** No-op cancellation handler for stats requests. */
internal object IgnoreCancellation : (Throwable) -> Unit {
  /**
   * Drops the cause; no cleanup runs when a stats request is cancelled.
   */
  override fun invoke(it: Throwable) {}
}
