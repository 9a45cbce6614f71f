package com.calbetro.rtc

/**
 * Per-device memory of platform hardware encoders found unusable. Each entry is keyed by
 * MIME type and holds a [CodecVerdict]; on [apply], every verdict that still matches this
 * phone, its current hardware encoder and the SDK version forces software for that MIME
 * type, and every other stored verdict is dropped.
 */
internal object CodecMemory {
    private const val PREFS = "calbetro.codec"
    @Volatile
    private var applied = false
    private val MIMES = arrayOf(
        "video/avc", "video/x-vnd.on2.vp8", "video/x-vnd.on2.vp9",
        "video/av01", "video/hevc",
    )

    /**
     * The SDK level is part of the device string, so an OS update invalidates every stored
     * verdict.
     */
    private fun device(): String =
        "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL} api=${android.os.Build.VERSION.SDK_INT}"

    /** Pre-pin hardware encoders this phone is known to have failed. Runs only once. */
    fun apply(context: android.content.Context) {
        // The flag is set before any work, so even a pass that throws is not retried in this
        // process.
        if (applied) return
        applied = true
        try {
            val prefs = context.applicationContext.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
            val now = System.currentTimeMillis()
            val edit = prefs.edit()
            for (mime in MIMES) {
                val key = "bad:$mime"
                // A missing or undecodable entry is skipped and stays stored; only decodable
                // verdicts are removed.
                val v = CodecVerdict.decode(prefs.getString(key, null)) ?: continue
                // If no hardware encoder is found now, the verdict cannot match and is removed
                // below.
                val hw = CalbeTroVideoEncoderFactory.findPlatformHardwareEncoder(mime)?.name
                if (hw != null && v.isValid(now, device(), hw, "0.4.18")) {
                    CalbeTroVideoEncoderFactory.forceSoftware(mime)
                    AppEngine.debug("codec recovery: $hw remembered as unusable on this phone; $mime uses software")
                } else {
                    edit.remove(key)
                }
            }
            // Removals are committed in one batch after the loop; apply() writes asynchronously.
            edit.apply()
        } catch (_: Throwable) { /* best effort */ }
    }

    /** Remember that [encoder] is unusable for [mime] on this phone. */
    fun rememberBad(context: android.content.Context, mime: String, encoder: String) {
        try {
            // One verdict per MIME type: a later call replaces the earlier entry for that type.
            context.applicationContext.getSharedPreferences(PREFS, android.content.Context.MODE_PRIVATE)
                .edit()
                .putString(
                    "bad:$mime",
                    CodecVerdict(device(), encoder, "0.4.18", System.currentTimeMillis()).encode(),
                )
                .apply()
        } catch (_: Throwable) { /* best effort */ }
    }
}
