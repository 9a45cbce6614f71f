package com.calbetro.rtc

import java.util.Base64
import org.json.JSONObject

/** Reads the `exp` claim (seconds since the epoch) of a JWT join token. */
internal object TokenExpiry {
    /** The warning comes this long before the token expires. */
    private const val WARN_BEFORE_MS = 30_000L

    /** Expiry in ms, or null for a token without a readable exp claim. */
    private fun expiresAtMs(token: String): Long? {
        val payload = token.split('.').getOrNull(1) ?: return null
        val exp = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(payload), Charsets.UTF_8)).optLong("exp")
        }.getOrDefault(0L)
        return if (exp > 0) exp * 1000 else null
    }

    /** Time from [nowMs] until the expiry warning (negative once it is due), or null for no exp. */
    fun warnDelayMs(token: String, nowMs: Long): Long? =
        expiresAtMs(token)?.let { it - WARN_BEFORE_MS - nowMs }

    /** True once [nowMs] has reached the expiry; a token without exp never expires. */
    fun isExpired(token: String, nowMs: Long): Boolean =
        expiresAtMs(token)?.let { nowMs >= it } ?: false
}
