package com.calbetro.rtc

import java.util.Locale

/**
 * Remote video overrides: hardware codecs to deny, caps, and validated codec preferences.
 *
 * A malformed field degrades to "value absent". parse() never throws and returns null when it
 * cannot read a JSON object at all.
 */
data class DeviceVideoConfig(
    val denyHardware: Set<String> = emptySet(),
    val forceCodec: String? = null,
    val preferCodec: String? = null,
    val maxHeight: Int = 0,
    val maxFps: Int = 0,
    val maxBitrateKbps: Int = 0,
    val disableSimulcast: Boolean = false,
    val h264Codec2: Boolean = false,
    val h264ByteBuffer: Boolean = false,
    /** TTL requested by the document (seconds); [DEFAULT_TTL_S] when absent or not positive. */
    val ttlSeconds: Long = DEFAULT_TTL_S,
    /** Remote diagnostics opt-in state; false when the document has no diag block. */
    val diagEnabled: Boolean = false,
) {
    companion object {
        const val DEFAULT_TTL_S = 3600L

        val EMPTY = DeviceVideoConfig()

        private val CODECS = setOf("vp8", "h264", "h265", "av1", "vp9")
        private val MIMES = setOf(
            "video/avc", "video/hevc", "video/x-vnd.on2.vp8",
            "video/x-vnd.on2.vp9", "video/av01",
        )

        /**
         * Parse the config document. Returns null only when no usable document can be read at all;
         * individual bad fields are ignored and keep their defaults.
         */
        fun parse(body: String?): DeviceVideoConfig? {
            // A null body, or any throw from MiniJson, yields null, so parse() never throws.
            val root = try { body?.let { MiniJson(it).parse() } } catch (_: Throwable) { null }
                ?: return null
            // A top-level array or scalar is not a usable document and also yields null.
            val obj = root as? Map<*, *> ?: return null

            // A fractional TTL is truncated toward zero; zero or negative falls back to the
            // default.
            val ttl = (obj["ttlSeconds"] as? Number)?.toLong()?.takeIf { t -> t > 0 }
                ?: DEFAULT_TTL_S
            // Only a JSON true enables diagnostics; the string "true" does not.
            val diag = (obj["diag"] as? Map<*, *>)?.let { d -> d["enabled"] == true } ?: false

            // Without a video block, the TTL and diag state still apply and every video field
            // keeps its default.
            val v = obj["video"] as? Map<*, *>
                ?: return DeviceVideoConfig(ttlSeconds = ttl, diagEnabled = diag)

            // MIME names are lowercased before the allowlist check; unknown names are dropped and
            // duplicates collapse in the set.
            val deny = (v["denyHardware"] as? List<*>)
                ?.mapNotNull { (it as? String)?.lowercase(Locale.ROOT)?.takeIf { m -> m in MIMES } }
                ?.toSet()
                ?: emptySet()

            return DeviceVideoConfig(
                denyHardware = deny,
                forceCodec = parseCodec(v, "forceCodec"),
                preferCodec = parseCodec(v, "preferCodec"),
                maxHeight = parsePositive(v, "maxHeight"),
                maxFps = parsePositive(v, "maxFps"),
                maxBitrateKbps = parsePositive(v, "maxBitrateKbps"),
                disableSimulcast = v["disableSimulcast"] == true,
                h264Codec2 = v["h264Codec2"] == true,
                h264ByteBuffer = v["h264ByteBuffer"] == true,
                ttlSeconds = ttl,
                diagEnabled = diag,
            )
        }

        /**
         * For example, "H264" becomes "h264". A name outside CODECS, or a non-string, gives null.
         */
        private fun parseCodec(v: Map<*, *>, key: String): String? =
            (v[key] as? String)?.lowercase(Locale.ROOT)?.takeIf { it in CODECS }

        /**
         * Zero, negative, missing or non-numeric values all give 0, the same value as an absent
         * field.
         */
        private fun parsePositive(v: Map<*, *>, key: String): Int =
            (v[key] as? Number)?.toInt()?.let { n -> if (n > 0) n else 0 } ?: 0
    }
}
