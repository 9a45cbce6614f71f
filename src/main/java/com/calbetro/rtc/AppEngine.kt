package com.calbetro.rtc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONObject

private const val MESSAGE_TYPE = "calbetro.message"
private const val GIFT_TYPE = "calbetro.gift"
private val messageCounter = AtomicLong(0)

private fun newMessageId(): String {
  // Base-36 time plus the counter keeps ids distinct within one millisecond; a counter of 36 gives
  // "10".
  val now = System.currentTimeMillis().toString(radix = 36)
  val n = messageCounter.incrementAndGet().toString(radix = 36)
  return "m_${now}_$n"
}

private fun isoInstant(value: Date): String {
  val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
  // The literal 'Z' is only correct when formatting in UTC.
  formatter.timeZone = TimeZone.getTimeZone("UTC")
  return formatter.format(value)
}

private fun parseMessage(`object`: JSONObject, from: AppRemoteUser): AppMessage {
  val data = `object`.optJSONObject("data")
  // A missing or empty id gets a freshly generated one.
  return AppMessage(
    id = `object`.optString("id").ifEmpty { newMessageId() },
    text = if (`object`.has("text")) `object`.optString("text") else null,
    data =
      data?.let { obj ->
        obj.keys().asSequence().associateWith { key -> obj.opt(key) }
      },
    from = from,
    at = Date(),
  )
}
