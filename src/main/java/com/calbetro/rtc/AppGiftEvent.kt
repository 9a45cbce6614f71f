package com.calbetro.rtc

import org.json.JSONObject

/**
 * A decoded gift event that arrived via `onDataReceived`. Parses the JSON
 * envelope:
 *
 * ```json
 * {
 *   "type": "calbetro.gift",
 *   "txId": "...",
 *   "gift": {"id", "name", "imageUrl", "coinPrice"},
 *   "sender": "...",
 *   "receiver": "...",
 *   "quantity": N
 * }
 * ```
 *
 * Returns `null` for any non-gift bytes (so the call site can no-op without
 * try/catch at every onDataReceived).
 */
data class AppGiftEvent(
  val txId: String,
  val giftId: String,
  val giftName: String,
  val imageUrl: String,
  val coinPrice: Int,
  val sender: String,
  val receiver: String,
  val quantity: Int
) {
  companion object {
    @JvmStatic
    fun tryParse(data: ByteArray): AppGiftEvent? = try {
      val json = JSONObject(String(data, Charsets.UTF_8))
      // A missing or different type returns null before any gift field is read.
      if (json.optString("type") != "calbetro.gift") null
      else {
        // getJSONObject and getString throw when a key is absent; the catch below turns that into
        // null.
        val gift = json.getJSONObject("gift")
        // Only coinPrice and quantity are optional, defaulting to 0 and 1.
        AppGiftEvent(
          txId = json.getString("txId"),
          giftId = gift.getString("id"),
          giftName = gift.getString("name"),
          imageUrl = gift.getString("imageUrl"),
          coinPrice = gift.optInt("coinPrice", 0),
          sender = json.getString("sender"),
          receiver = json.getString("receiver"),
          quantity = json.optInt("quantity", 1),
        )
      }
    } catch (_: Exception) {
      null
    }
  }
}
