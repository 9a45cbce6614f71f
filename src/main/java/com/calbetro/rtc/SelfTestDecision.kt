package com.calbetro.rtc

/** The encoder self-test's rules: when it is due, and what its observation means. */
internal object SelfTestDecision {

    /** What one bounded encode run showed. */
    data class Observation(
        val unusable: Boolean,
        val timedOut: Boolean,
        val keyFrame: Boolean,
        val outputBytes: Long,
        val bitstreamChecked: Boolean = false,
        val bitstreamOk: Boolean = true,
        val profileLevelId: String? = null,
    )

    /** The configuration a stored result belongs to: SDK version and the codec-2 gate. */
    fun versionKey(sdkVersion: String, codec2: Boolean): String = "$sdkVersion|codec2=$codec2"

    /** Due when enabled and not yet run for this configuration. */
    fun shouldRun(enabled: Boolean, storedVersion: String?, key: String): Boolean =
        enabled && storedVersion != key

    /** Null when the encoder is usable, otherwise the reason it is not. */
    fun verdict(o: Observation): String? = when {
        o.unusable -> "unusable"
        o.timedOut -> "timeout"
        o.outputBytes <= 0 -> "no_output"
        !o.keyFrame -> "no_keyframe"
        o.bitstreamChecked && !o.bitstreamOk -> "bad_bitstream"
        else -> null
    }

    /** A usable H.264 stream carries SPS, PPS and an IDR, in a Constrained Baseline profile. */
    fun bitstreamOk(nal: H264StreamFixer.Inspection): Boolean =
        nal.hasSps && nal.hasPps && nal.idrCount > 0 && nal.profile?.isConstrainedBaseline() == true
}
