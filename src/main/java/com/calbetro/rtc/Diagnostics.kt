/*
 * Collects diagnostic lines in a ring buffer and uploads a scrubbed, gzipped JSON batch when
 * DiagPolicy returns a trigger. beginSession stores the join token, resends any body saved by a
 * failed upload, and schedules one mid-call check. endSession runs a final check and resets the
 * problem set and reconnect count. Network and file work runs on one daemon thread, and failures
 * are swallowed, at most leaving the latest failed body on disk.
 */
package com.calbetro.rtc

import android.content.Context
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPOutputStream
import org.json.JSONArray
import org.json.JSONObject

// Gzipped diagnostic uploads; failures are silent.
internal object Diagnostics {
    // Single daemon thread for off-main work; callers swallow its errors.
    private val io = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "vendorsdk-diag").apply { isDaemon = true }
    }

    /**
     * log appends here even when uploads are disabled or no session is active.
     */
    val ring = DiagRing(1500)
    @Volatile var enabled = true
        private set

    @Volatile private var appContext: Context? = null
    @Volatile private var active = false
    @Volatile private var token: String? = null
    @Volatile private var uploadedInSession = false
    @Volatile private var appReason: String? = null
    @Volatile private var reconnects = 0
    private val problems = HashSet<String>()
    private var midCall: ScheduledFuture<*>? = null

    fun log(line: String) { ring.add(line) }

    fun configure(context: Context, remoteDiagnostics: Boolean) {
        appContext = context.applicationContext
        // This only ever turns uploads off; nothing in this object sets enabled back to true.
        if (!remoteDiagnostics) enabled = false
    }

    fun problem(kind: String) {
        synchronized(problems) { problems.add(kind) }
        log("diag: problem $kind")
    }

    fun reconnecting() { reconnects += 1 }
    // Connection lifecycle marks in the log ring; reconnecting() does the counting.
    fun markDisconnected() { log("diag: disconnected") }
    fun markReconnecting() { log("diag: reconnecting") }
    fun markReconnected() { log("diag: reconnected") }
    /**
     * Outside a session the new token is dropped.
     */
    fun updateToken(t: String) { if (active) token = t }

    fun beginSession(context: Context, joinToken: String) {
        appContext = context.applicationContext
        token = joinToken
        active = true
        uploadedInSession = false
        reconnects = 0
        if (!enabled) return
        val ctx = appContext ?: return
        // The pending retry is queued ahead of the mid-call check on the single-thread executor,
        // so the saved body is resent before that check's upload is queued.
        runCatching { io.execute { sendPending(ctx, joinToken) } }
        runCatching {
            // Cancelling the previous timer leaves a restarted session with just one check, 60
            // seconds after it begins.
            midCall?.cancel(false)
            midCall = io.schedule(
                Runnable { maybeUpload(end = false) },
                MID_CALL_DELAY_S, TimeUnit.SECONDS,
            )
        }
    }

    fun endSession(why: String) {
        if (!active) return
        log("diag: session end ($why)")
        active = false
        runCatching { midCall?.cancel(false) }
        midCall = null
        maybeUpload(end = true)
    }

    // App-initiated upload.
    fun requestUpload(reason: String) {
        appReason = DiagPolicy.cleanReason(reason)
        log("diag: app requested upload")
        if (active) maybeUpload(end = false, force = true)
    }

    private fun maybeUpload(end: Boolean, force: Boolean = false) {
        val userToken = token
        val decision = DiagPolicy.decide(
            enabled, appReason,
            synchronized(problems) { problems.toSet() },
            reconnects,
            DeviceTelemetry.current.diagEnabled,
        )
        // The decision above already used the old values, so resetting here only affects the next
        // session.
        if (end) {
            synchronized(problems) { problems.clear() }
            reconnects = 0
        }
        // Automatic uploads happen once per session; end of call and app requests bypass that.
        if (decision == null || userToken.isNullOrBlank() || (!end && !force && uploadedInSession)) return
        // The stored app reason is consumed only when the policy picked the app-requested trigger;
        // otherwise it remains for a later decision.
        if (decision.first == "app_requested") appReason = null
        uploadedInSession = true
        val ctx = appContext ?: return
        // Lines are scrubbed while the snapshot is taken, capped at 245760 bytes (240 KiB).
        val lines = ring.snapshot(DiagScrubber::scrub, MAX_UPLOAD_BYTES)
        if (lines.isEmpty()) return
        runCatching { io.execute { upload(ctx, userToken, decision.first, decision.second, lines) } }
    }

    private fun body(trigger: String, reason: String?, lines: List<String>): ByteArray {
        val b = JSONObject()
        b.put("platform", "android")
        b.put("sdkVersion", DeviceTelemetry.clean("0.4.18", 32))
        b.put("manufacturer", DeviceTelemetry.clean(Build.MANUFACTURER, 64))
        b.put("model", DeviceTelemetry.clean(Build.MODEL, 96))
        b.put("osVersion", DeviceTelemetry.clean(Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(), 32))
        b.put("region", DeviceTelemetry.region)
        b.put("trigger", trigger)
        if (reason != null) b.put("reason", reason)
        b.put("lines", JSONArray(lines))
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).use { it.write(b.toString().toByteArray(Charsets.UTF_8)) }
        return bos.toByteArray()
    }

    private fun upload(context: Context, token: String, trigger: String, reason: String?, lines: List<String>) {
        val gz = runCatching { body(trigger, reason, lines) }.getOrNull() ?: return
        // An IOException becomes -1 so the body is saved for a retry, while any other Throwable
        // drops the body without saving it.
        val code = try { post(token, gz) } catch (e: IOException) { -1 } catch (e: Throwable) { return }
        if (code < 0) {
            // Failed: keep the latest body for a retry at the next session start.
            runCatching { File(context.filesDir, PENDING_FILE).writeBytes(gz) }
        }
    }

    private fun sendPending(context: Context, token: String) {
        runCatching {
            val f = File(context.filesDir, PENDING_FILE)
            if (!f.exists()) return
            // If the post fails, it counts as -1 and the file stays for the next session start.
            val code = runCatching { post(token, f.readBytes()) }.getOrDefault(-1)
            if (code >= 0) f.delete() // any HTTP response counts as delivered
        }
    }

    private fun post(token: String, gz: ByteArray): Int {
        val c = (URL("https://api.vendorsdk.example/v1/sdk/diag").openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Content-Encoding", "gzip")
            // Fixed-length mode sends the exact gzip size as Content-Length instead of chunking.
            setFixedLengthStreamingMode(gz.size)
        }
        try {
            c.outputStream.use { it.write(gz) }
            // Every HTTP status, including error statuses, comes back as a non-negative code; only
            // exceptions tell callers the send failed.
            return c.responseCode
        } finally {
            c.disconnect()
        }
    }

    private const val MAX_UPLOAD_BYTES = 245760
    private const val TIMEOUT_MS = 10000
    private const val MID_CALL_DELAY_S = 60L
    private const val PENDING_FILE = "vendorsdk-diag-pending.gz"
}
