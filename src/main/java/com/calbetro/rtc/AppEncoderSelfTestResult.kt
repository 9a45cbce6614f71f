/*
 * Carries one encoder self-test outcome: a pass flag, an optional encoder name and reason, and the
 * elapsed milliseconds.
 */
package com.calbetro.rtc

data class AppEncoderSelfTestResult(
    val passed: Boolean,
    val encoderName: String?,
    val reason: String?,
    val elapsedMs: Long,
)
