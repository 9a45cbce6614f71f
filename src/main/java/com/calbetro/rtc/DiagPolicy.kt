package com.calbetro.rtc

/**
 * Upload-trigger decision as a pure function, independent of settings, clocks, or transport.
 *
 * Invariants:
 *   - Nothing uploads unless the host app opted in.
 *   - An explicit app-requested incident wins and carries the app's reason.
 *   - Otherwise recorded problems trigger an upload; the reason string is built from the sorted
 *     set, so it does not depend on the order the problems occurred in.
 *   - remote_enabled is the lowest-priority trigger: present only when nothing else is.
 */
object DiagPolicy {

    // Trigger names returned as the first element of decide()'s result.
    const val TRIGGER_APP = "app_requested"          // paired with the app's reason
    const val TRIGGER_PROBLEM = "auto_problem"       // paired with p1,p2,...
    const val TRIGGER_REMOTE = "remote_enabled"      // diagnostics were enabled remotely

    const val PROBLEM_FALLBACK = "fallback"
    const val PROBLEM_ENCODER = "encoder_error"
    const val PROBLEM_NO_FRAMES = "no_frames"
    const val PROBLEM_SELF_TEST = "selftest_failed"
    const val PROBLEM_JOIN = "join_failed"
    const val PROBLEM_RECONNECTS = "reconnects"   // repeated reconnect loop

    /** Reconnects in the session at or above this count are treated as a problem. */
    const val REPEATED_RECONNECTS = 3

    /**
     * @return (trigger, reason) or null to not upload. For [TRIGGER_PROBLEM] the reason is the
     *         sorted, comma-joined `problems` (plus [PROBLEM_RECONNECTS] when `reconnects` >=
     *         [REPEATED_RECONNECTS]), capped at 64 characters.
     */
    fun decide(
        optedIn: Boolean,
        appReason: String?,
        problems: Set<String>,
        reconnects: Int,
        remoteEnabled: Boolean,
    ): Pair<String, String?>? {
        // Opt-out is checked first, so even an explicit app request uploads nothing without
        // consent.
        if (!optedIn) return null
        // Any non-null reason wins, including an empty string.
        if (appReason != null) return TRIGGER_APP to appReason
        // For example, 3 reconnects with no recorded problems still yields auto_problem with
        // reason "reconnects".
        val all = if (reconnects >= REPEATED_RECONNECTS) problems + PROBLEM_RECONNECTS else problems
        // For example, {no_frames, fallback} gives "fallback,no_frames". The 64-character cap can
        // cut the last name short.
        if (all.isNotEmpty()) return TRIGGER_PROBLEM to all.sorted().joinToString(",").take(64)
        // A remote trigger carries no reason.
        if (remoteEnabled) return TRIGGER_REMOTE to null
        return null
    }

    /** Replaces characters outside the allowlist with spaces, trims, caps at 64; "app" when empty. */
    fun cleanReason(s: String): String {
        // For example, "crash!\n" becomes "crash" once the replaced characters are trimmed.
        val cleaned = s.replace(Regex("[^A-Za-z0-9 ._\\-+/(),:#]"), " ").trim().take(64)
        return cleaned.ifEmpty { "app" }
    }
}
