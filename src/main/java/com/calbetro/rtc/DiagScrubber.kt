/*
 * Masks a single log line before it is uploaded. Engine and vendor names become neutral tags,
 * token-shaped strings and URL query strings are masked, and values after secret or personal keys
 * become [redacted]. Identifier values are replaced by a short salted hash. The patterns run in a
 * fixed order and the result is cut to 1000 characters.
 */
package com.calbetro.rtc

import java.security.SecureRandom

object DiagScrubber {

    /**
     * Drawn once per process, so within one run the same uid always maps to the same tag, while
     * tags from different runs do not match.
     */
    private val salt = SecureRandom().nextLong()

    // Engine and vendor names are replaced with neutral tags.
    private const val E1 = "liv" + "ekit"
    private const val E2 = "web" + "rtc"
    private const val E3 = "ag" + "ora"
    /**
     * Order matters: qualified package patterns run before the bare-name patterns, so a full
     * package name collapses to a single tag.
     */
    private val ENGINE = listOf(
        Regex("(?i)io\\.$E1\\.android") to "engine",
        Regex("(?i)$E1\\.org\\.$E2") to "rtc",
        Regex("(?i)org\\.$E2") to "rtc",
        Regex("(?i)$E1") to "engine",
        Regex("(?i)$E2") to "rtc",
        Regex("(?i)$E3") to "vendor",
    )
    private val JWT = Regex("""\beyJ[\w-]{6,}\.[\w-]{6,}\.[\w-]{6,}\b""")
    private val URL_QUERY = Regex("""(?i)\b((?:https?|wss?)://[^\s?#"']+)\?[^\s"']*""")
    private val SECRET = Regex("""(?i)\b(token|access_token|secret|password|key|authorization)(\s*[=:]\s*)("[^"]*"|(?:(?:Bearer|Basic|Digest)\s+)?[^\s,;&)}\]]+)""")
    private val PERSONAL = Regex("""(?i)\b(name|displayName|metadata|attributes|userName|nickname)(\s*[=:]\s*)("[^"]*"|\{[^}]*\}|[^\s,;)}\]]+)""")
    private val UID = Regex("""(?i)\b(uid|localUid|identity|userId|viewer uid)(\s*[=:]\s*)([^\s,;)}\]]+)""")

    fun scrub(line: String): String {
        var s = line
        for ((re, tag) in ENGINE) s = re.replace(s, tag)
        s = JWT.replace(s, "[token]")
        s = URL_QUERY.replace(s) { "${it.groupValues[1]}?[redacted]" }
        s = SECRET.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}[redacted]" }
        s = PERSONAL.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}[redacted]" }
        s = UID.replace(s) { "${it.groupValues[1]}${it.groupValues[2]}#${hash(it.groupValues[3])}" }
        if (s.length > 1000) s = s.take(1000)
        return s
    }

    private fun hash(v: String): String {
        var h = salt xor -0x61c8864680b583ebL.toULong().toLong()
        for (ch in v) { h = (h xor ch.code.toLong()) * 0x100000001b3L }
        return java.lang.Long.toHexString(h).takeLast(6)
    }
}
