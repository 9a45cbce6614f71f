package com.calbetro.rtc

/**
 * A persisted codec verdict: on [device], under SDK [sdkVersion], the platform hardware
 * [encoder] was found unusable at [savedAtMs].
 *
 * It is honored only while device, encoder and SDK version all match and it has not
 * expired.
 */
internal data class CodecVerdict(
    val device: String,
    val encoder: String,
    val sdkVersion: String,
    val savedAtMs: Long,
) {
    /** True while this verdict may still be applied for [device]/[encoder]/[sdkVersion]. */
    fun isValid(
        nowMs: Long,
        device: String,
        encoder: String,
        sdkVersion: String,
    ): Boolean =
        this.device == device &&
            this.encoder == encoder &&
            this.sdkVersion == sdkVersion &&
            nowMs >= savedAtMs &&
            (nowMs - savedAtMs) < MAX_AGE_MS

    /** Serialize for SharedPreferences, fields joined by the unit separator. */
    fun encode(): String =
        listOf(device, encoder, sdkVersion, savedAtMs.toString()).joinToString("\u001f")

    /**
     * 30L keeps the product in Long: 2,592,000,000 ms is larger than Int can hold.
     */
    companion object {
        /** Maximum age of a verdict (30 days). */
        const val MAX_AGE_MS: Long = 30L * 24 * 60 * 60 * 1000

        fun decode(s: String?): CodecVerdict? {
            val p = s?.split("\u001f") ?: return null
            // A field containing the separator yields more than four parts, so the whole entry is
            // rejected.
            if (p.size != 4) return null
            // A non-numeric timestamp rejects the entry rather than throwing.
            val at = p[3].toLongOrNull() ?: return null
            return CodecVerdict(p[0], p[1], p[2], at)
        }
    }
}
