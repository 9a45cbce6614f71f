package com.calbetro.rtc

import java.util.Date

/**
 * An app-level message: text + structured data on a single envelope.
 */
data class AppMessage(
  val id: String,
  val text: String? = null,
  val data: Map<String, Any?>? = null,
  val from: AppRemoteUser? = null,
  val sentAt: Date = Date()
)
