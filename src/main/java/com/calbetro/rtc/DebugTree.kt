/*
 * Turns each Timber call into one line, e.g. "E/engine: failed — java.io.IOException", and hands
 * it to the constructor's sink.
 */
package com.calbetro.rtc

import timber.log.Timber

/** Timber tree that forwards readable lines to a sink. */
internal class DebugTree(private val sink: (String) -> Unit) : Timber.Tree() {
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // ASSERT, VERBOSE and any other priority all fall into V.
        val level =
            when (priority) {
                android.util.Log.DEBUG -> "D"
                android.util.Log.INFO -> "I"
                android.util.Log.WARN -> "W"
                android.util.Log.ERROR -> "E"
                else -> "V"
            }
        val cause = if (t != null) " — $t" else ""
        sink("$level/${tag ?: "engine"}: $message$cause")
    }
}
