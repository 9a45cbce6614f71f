package com.calbetro.rtc

import java.io.ByteArrayOutputStream

/**
 * Normalises Annex-B H.264 access units for WebRTC's H264 packetiser.
 *
 * Each access unit is split into NAL units, AUD/SEI NALUs are stripped and the
 * most recently seen SPS/PPS are prepended to IDRs that lack them.
 *
 * Only emits a fresh array when the access unit actually needs fixing (missing
 * parameter sets or AUD/SEI NALUs). Otherwise the input is handed back unchanged.
 *
 * Behaviour details:
 *   • We always remember the most recent SPS + PPS we've seen — even if a
 *     later AU omits them — and prepend them to IDRs that don't include them.
 *   • AUD (NAL type 9) and SEI (NAL type 6) are stripped.
 *   • The profile parsed from each SPS is reported via [onProfile] whenever it
 *     differs from the last one reported.
 */
class H264StreamFixer(private val onProfile: (Profile) -> Unit = {}) {

    data class Profile(val profileIdc: Int, val constraints: Int, val levelIdc: Int) {
        /** Hex "profile-level-id" string (profile_idc, constraint flags, level_idc). */
        val profileLevelId: String get() = "%02x%02x%02x".format(profileIdc, constraints, levelIdc)

        /** True for Baseline with constraint_set1, Main with constraint_set0, or Extended with constraint_set0 and constraint_set1. */
        fun isConstrainedBaseline(): Boolean = when (profileIdc) {
            // 0x40 is constraint_set1; 0xc0 is constraint_set0 and constraint_set1 together.
            0x42 -> (constraints and 0x40) != 0
            0x4d -> (constraints and 0x80) != 0
            0x58 -> (constraints and 0xc0) == 0xc0
            else -> false
        }
    }

    class Result(val bytes: ByteArray, val isKeyFrame: Boolean, val changed: Boolean)

    private var sps: ByteArray? = null
    private var pps: ByteArray? = null
    private var lastProfile: Profile? = null

    /** Most recently observed SPS-derived profile; null until the first SPS arrives. */
    val profile: Profile? get() = lastProfile

    // Returns the input array itself when nothing needs fixing; callers must not assume a copy.
    fun process(au: ByteArray): Result {
        val nals = split(au)
        // Input with no start code is passed through untouched and reported as a non-keyframe.
        if (nals.isEmpty()) return Result(au, false, false)
        var hasIdr = false
        var hasSps = false
        var hasPps = false
        var hasDroppable = false
        for (n in nals) {
            when (type(n)) {
                NAL_IDR -> hasIdr = true
                // The cache is updated even when nothing is prepended, and a later SPS in the same
                // access unit overwrites an earlier one.
                NAL_SPS -> { hasSps = true; sps = n; readProfile(n) }
                NAL_PPS -> { hasPps = true; pps = n }
                NAL_AUD, NAL_SEI -> hasDroppable = true
            }
        }
        // Prepend cached params only if we have them.
        val needPrepSps = hasIdr && !hasSps && sps != null
        val needPrepPps = hasIdr && !hasPps && pps != null
        if (!hasDroppable && !needPrepSps && !needPrepPps) {
            return Result(au, hasIdr, false)
        }
        // The size is only a capacity hint; the stream grows if the prepended sets are larger.
        val rebuilt = java.io.ByteArrayOutputStream(au.size + 64)
        // SPS is written before PPS, and both come ahead of every original NAL.
        if (needPrepSps) write(rebuilt, sps!!)
        if (needPrepPps) write(rebuilt, pps!!)
        // Kept NALs are re-emitted with 4-byte start codes, so their framing can differ from the
        // input.
        for (n in nals) {
            when (type(n)) {
                NAL_AUD, NAL_SEI -> {} // drop
                else -> write(rebuilt, n)
            }
        }
        return Result(rebuilt.toByteArray(), hasIdr, true)
    }

    private fun readProfile(sps: ByteArray) {
        val p = parseProfile(sps) ?: return
        // Data-class equality means a repeated identical SPS does not fire the callback again.
        if (p == lastProfile) return
        lastProfile = p
        onProfile(p)
    }

    companion object {
        const val NAL_IDR = 5    // Coded slice of an IDR picture (keyframe)
        const val NAL_SEI = 6
        const val NAL_SPS = 7
        const val NAL_PPS = 8
        const val NAL_AUD = 9

        private val START: ByteArray = byteArrayOf(0, 0, 0, 1)

        private fun write(o: java.io.ByteArrayOutputStream, nal: ByteArray) { o.write(START); o.write(nal) }
        /**
         * The low 5 bits of the header byte are nal_unit_type. An empty NAL gives -1, which
         * matches no constant.
         */
        fun type(nal: ByteArray): Int = if (nal.isEmpty()) -1 else nal[0].toInt() and 0x1f

        /** Splits Annex-B bytes into NAL bodies (start codes removed). */
        fun split(b: ByteArray): List<ByteArray> {
            val starts = ArrayList<Int>()
            var i = 0
            // The loop needs three readable bytes for a 3-byte start code; the 4-byte check adds
            // its own bound.
            while (i + 2 < b.size) {
                if (b[i].toInt() == 0 && b[i + 1].toInt() == 0) {
                    if (b[i + 2].toInt() == 1) {
                        starts.add(i); i += 3; continue
                    }
                    if (i + 3 < b.size && b[i + 2].toInt() == 0 && b[i + 3].toInt() == 1) {
                        starts.add(i); i += 4; continue
                    }
                }
                i++
            }
            val destination = ArrayList<ByteArray>()
            for (k in starts.indices) {
                val s = starts[k]
                // This re-reads which start-code length was matched at s: a 1 at s+2 means the
                // 3-byte form.
                val bodyStart = if (b[s + 2].toInt() == 1) s + 3 else s + 4
                var end = if (k + 1 < starts.size) starts[k + 1] else b.size
                // Zero bytes before the next start code count as padding, so a body ending in 80
                // 00 00 ahead of 00 00 01 ends at 80.
                while (end > bodyStart && b[end - 1].toInt() == 0) end--
                if (end > bodyStart) destination.add(b.copyOfRange(bodyStart, end))
            }
            return destination
        }

        /** Parses `profile_idc` + constraint flags + `level_idc` from an SPS NAL. */
        fun parseProfile(sps: ByteArray): Profile? {
            // Bytes 1..3 after the header are profile_idc, the constraint flags and level_idc, so
            // at least 4 bytes are needed.
            if (sps.size < 4 || type(sps) != NAL_SPS) return null
            return Profile(
                profileIdc = sps[1].toInt() and 0xff,
                constraints = sps[2].toInt() and 0xff,
                levelIdc = sps[3].toInt() and 0xff,
            )
        }

        /**
         * Diagnostic helper: reports which parameter sets, how many IDRs and the
         * first SPS profile a stream contains.
         */
        fun inspect(stream: ByteArray): Inspection {
            var hasSps = false
            var hasPps = false
            var idrCount = 0
            var firstProfile: Profile? = null
            for (n in split(stream)) {
                when (type(n)) {
                    // Only the first SPS's profile is kept. IDR NALs are counted, so an IDR
                    // picture split into several slices counts more than once.
                    NAL_SPS -> { hasSps = true; if (firstProfile == null) firstProfile = parseProfile(n) }
                    NAL_PPS -> hasPps = true
                    NAL_IDR -> idrCount++
                }
            }
            return Inspection(hasSps, hasPps, idrCount, firstProfile)
        }
    }

    data class Inspection(
        val hasSps: Boolean,
        val hasPps: Boolean,
        val idrCount: Int,
        val profile: Profile?,
    )
}
