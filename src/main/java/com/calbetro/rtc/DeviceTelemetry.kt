package com.calbetro.rtc

import android.content.Context
import android.media.MediaFormat
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Optional, best-effort telemetry that lets the backend tune video codecs for this
 * exact manufacturer + codec + chipset (e.g. force-software a broken hardware
 * encoder on a blocklisted chipset).
 *
 * The device reports ONLY the fields built in [item] and [fields]; it does not report:
 *   - Wi-Fi SSID/BSSID, public/local IP, MAC, IMEI/IMSI, or any location
 *   - contacts, photos/gallery, call logs, SMS, or any file/document content
 *   - account or ads IDs, clipboard, app list, email, or personal data
 * Every network call runs off the main thread, swallows all errors, and uses
 * short timeouts.
 */
object DeviceTelemetry {
    /** API root. The per-project Bearer token comes from the signaling join ack. */
    const val API_BASE = "https://api.rtcvendor.example/v1"
    private const val PREFS = "calbetro.devcfg"
    /**
     * Applied separately to connect and to read, so one call can take about twice this.
     */
    private const val TIMEOUT_MS = 3_000
    private const val FLUSH_DELAY_MS = 5_000L
    private const val MAX_PENDING = 5 // cap on persisted pre-join reports
    private const val MAX_BATCH = 20

    /** The current config (last fetched, or the empty default). */
    @Volatile
    var current: DeviceVideoConfig = DeviceVideoConfig.EMPTY
        private set

    /** The UI region the API call is tagged with. Defaults to [AppRegion.AUTO]. */
    @Volatile
    var region: String = AppRegion.AUTO.code

    @Volatile private var loaded = false

    @Volatile
    private var fetching = false

    /**
     * One thread runs fetches and flushes in order. The daemon thread does not keep the process
     * alive.
     */
    private val io = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "rtcvendor-device").apply { isDaemon = true }
    }

    /**
     * Guarded by synchronized(queue). The same lock also serialises access to the persisted
     * pending list.
     */
    private val queue = ArrayList<Pair<String, JSONObject>>()
    /**
     * Read and written only under the queue lock.
     */
    private var flushScheduled = false

    /** Loads the cached config from disk once per process. */
    fun load(context: Context) {
        // The flag is set before the try, so a load that throws or finds no matching cache is not
        // retried in this process.
        if (loaded) return
        loaded = true
        try {
            val prefs = prefs(context)
            // Only trust the disk cache if it was fetched for this exact device build
            // (SDK/manufacturer/model/OS/encoder/region); any change to that fingerprint
            // invalidates it.
            if (prefs.getString(KEY_DEVICE_KEY, null) != queryKey()) return
            val cfg = DeviceVideoConfig.parse(prefs.getString(KEY_BODY, null)) ?: return
            apply(cfg)
        } catch (_: Throwable) {
        }
    }

    private fun apply(cfg: DeviceVideoConfig) {
        current = cfg
        // Only ever turns forced-software ON; a server payload never clears the flag.
        for (codec in cfg.denyHardware) CalbeTroVideoEncoderFactory.forceSoftware(codec)
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Opportunistic, fire-and-forget refresh: fetches the tuning config off the main thread using
     * the project token from the signaling join ack. Blank fields are omitted from the query.
     * Throttled by the cached TTL.
     */
    fun refresh(context: Context, token: String, onChanged: () -> Unit) {
        if (token.isBlank()) return
        // Runs before the in-flight check, so persisted pre-join reports are queued even when this
        // refresh is dropped.
        flushWithoutJoin(context, token)
        // Drops the refresh while one is already running. fetching is cleared in the task's
        // finally block.
        if (fetching) return
        fetching = true
        val app = context.applicationContext
        // The try around execute() catches a rejected submission so refresh never throws.
        try {
            io.execute {
                try {
                    fetch(app, token, onChanged)
                } catch (_: Throwable) {
                } finally {
                    fetching = false
                }
            }
        } catch (_: Throwable) {
            // The executor refused the task, so the flag is cleared here or every later refresh
            // would be skipped.
            fetching = false
        }
    }

    private fun fetch(context: Context, token: String, onChanged: () -> Unit) {
        val prefs = prefs(context)
        val key = queryKey()
        val cachedForDevice = prefs.getString(KEY_DEVICE_KEY, null) == key
        val now = System.currentTimeMillis()
        // Skip while a fresh, unexpired config exists for THIS device, using the server-provided TTL.
        if (cachedForDevice) {
            val age = now - prefs.getLong(KEY_AT, 0L)
            // A negative age (clock moved back) counts as stale and refetches. Example: ttlSeconds
            // 3600 gives a window of 3,600,000 ms, and a TTL of 0 always refetches.
            if (age in 0 until (current.ttlSeconds * 1000L)) return
        }

        val conn = (URL("$API_BASE/sdk/device-config?${query()}").openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Accept", "application/json")
            // Only replay a cached ETag for the SAME device. 304 just refreshes the freshness
            // timestamp (no rewrite).
            if (cachedForDevice) prefs.getString(KEY_ETAG, null)?.let { setRequestProperty("If-None-Match", it) }
        }
        try {
            when (conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A null parse returns before prefs are written, so the previous body, ETag
                    // and timestamp stay. The finally block still disconnects.
                    val cfg = DeviceVideoConfig.parse(body) ?: return // malformed: keep current
                    prefs.edit()
                        .putString(KEY_DEVICE_KEY, key)
                        .putString(KEY_BODY, body)
                        .putString(KEY_ETAG, conn.getHeaderField("ETag"))
                        .putLong(KEY_AT, now)
                        .apply()
                    // Compared before apply() because apply() overwrites current.
                    val changed = cfg != current
                    apply(cfg)
                    if (changed) {
                        AppEngine.debug("device tuning updated: $cfg")
                        onChanged()
                    }
                }
                // The body and ETag are unchanged, and only the freshness window restarts.
                304 -> prefs.edit().putLong(KEY_AT, now).apply() // unchanged; new timestamp
                else -> Unit // any other status: keep current config
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Queue a batched diagnostic report for this exact device/codec outcome,
     * optionally capturing an automatic hardware-to-software fallback transition.
     * Batched and sent once, ~[FLUSH_DELAY_MS] after the first event, so a burst
     * of abort+fallback costs a single POST rather than one per event. Never
     * throws and never blocks.
     */
    fun report(
        token: String?,
        outcome: String,
        codec: String,
        encoderName: String?,
        fromCodec: String? = null,
        toCodec: String? = null
    ) {
        if (token.isNullOrBlank()) return
        try {
            val item = item(outcome, codec, encoderName, fromCodec, toCodec)
            synchronized(queue) {
                queue.add(token to item)
                // Only the first event of a window schedules a flush. flush() clears the flag
                // under the lock, so events queued after its snapshot schedule a new one.
                if (!flushScheduled) {
                    flushScheduled = true
                    io.schedule(Runnable { flush() }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS)
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Persist a diagnostic while signaling is not yet authenticated. Uploading needs
     * the project token (issued at join), so these are flushed on the next refresh instead;
     * the stored record does not contain the token.
     */
    fun reportWithoutJoin(context: Context, outcome: String, codec: String, encoderName: String?) {
        try {
            val prefs = prefs(context)
            synchronized(queue) {
                val arr = try {
                    // An unreadable stored array is replaced by an empty one, discarding its
                    // entries.
                    org.json.JSONArray(prefs.getString(KEY_PENDING, "[]"))
                } catch (_: Throwable) {
                    org.json.JSONArray()
                }
                // Once MAX_PENDING entries are stored, new reports are dropped and the oldest are
                // kept.
                if (arr.length() >= MAX_PENDING) return
                arr.put(item(outcome, codec, encoderName, null, null))
                prefs.edit().putString(KEY_PENDING, arr.toString()).apply()
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Move any persisted pre-join diagnostics into the send queue once a token exists
     * (called from [refresh]). Re-tagged with the current region.
     */
    private fun flushWithoutJoin(context: Context, token: String) {
        try {
            val prefs = prefs(context)
            val arr = synchronized(queue) {
                // Read and remove happen under the same lock reportWithoutJoin uses, so a report
                // written in between is not lost. The key is removed before parsing, so corrupt
                // data is discarded rather than retried on each refresh.
                val raw = prefs.getString(KEY_PENDING, null) ?: return
                prefs.edit().remove(KEY_PENDING).apply()
                try {
                    org.json.JSONArray(raw)
                } catch (_: Throwable) {
                    return
                }
            }
            synchronized(queue) {
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    // put() changes and returns the same object, so the stored region is replaced
                    // with the current one.
                    queue.add(token to item.put("region", region))
                }
                if (!flushScheduled && arr.length() > 0) {
                    flushScheduled = true
                    io.schedule(Runnable { flush() }, FLUSH_DELAY_MS, TimeUnit.MILLISECONDS)
                }
            }
        } catch (_: Throwable) {
        }
    }

    private fun item(
        outcome: String,
        codec: String,
        encoderName: String?,
        fromCodec: String?,
        toCodec: String?
    ): JSONObject = JSONObject().apply {
        put("sdkPlatform", "android")
        put("sdkVersion", clean("0.4.18", 32))
        put("osName", "Android")
        // Some builds report no RELEASE, so the API level is sent instead.
        put("osVersion", clean(Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(), 32))
        put("manufacturer", clean(Build.MANUFACTURER, 64))
        put("model", clean(Build.MODEL, 96))
        chipset()?.let { put("chipset", clean(it, 96)) }
        encoderName?.let { put("encoderName", clean(it, 128)) }
        put("codec", codec.lowercase())
        put("outcome", outcome)
        fromCodec?.let { put("fromCodec", it.lowercase()) }
        toCodec?.let { put("toCodec", it.lowercase()) }
        put("region", region)
    }

    private fun flush() {
        val pending: List<Pair<String, JSONObject>>
        synchronized(queue) {
            // Copied under the lock so network I/O runs without holding it.
            pending = ArrayList(queue)
            queue.clear()
            flushScheduled = false
        }
        // Group by token so a batch never mixes tokens.
        for ((token, reports) in pending.groupBy({ it.first }, { it.second })) {
            // Example: 45 reports for one token go out as POSTs of 20, 20 and 5.
            for (chunk in reports.chunked(MAX_BATCH)) {
                try {
                    val body = JSONObject().put("reports", JSONArray(chunk)).toString()
                    post(token, body)
                } catch (_: Throwable) {
                    // Best-effort: a failed batch is dropped.
                }
            }
        }
    }

    private fun post(token: String, body: String) {
        val conn = (URL("$API_BASE/sdk/device-report").openConnection() as HttpURLConnection).apply {
            connectTimeout = TIMEOUT_MS
            readTimeout = TIMEOUT_MS
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Authorization", "Bearer $token")
            setRequestProperty("Content-Type", "application/json")
        }
        try {
            // Kotlin's toByteArray() encodes UTF-8, matching the JSON content type.
            conn.outputStream.use { it.write(body.toByteArray()) }
            // Reading the status code sends the request and waits for the reply.
            conn.responseCode // completes the request; response not parsed
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Best-effort SoC identification for the tuning signal.
     * On API 31+ [Build.SOC_MODEL] is the codename (e.g. SM8150); older devices and emulators fall
     * back to [Build.HARDWARE].
     */
    private fun chipset(): String? {
        val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Blank values and Build.UNKNOWN count as absent so the fallback is used.
            Build.SOC_MODEL?.takeIf { it.isNotBlank() && it != Build.UNKNOWN }
        } else null
        return soc ?: Build.HARDWARE?.takeIf { it.isNotBlank() }
    }

    /** Best-effort primary platform hardware encoder name (informational). */
    private fun encoder(): String? {
        val mime = MediaFormat.MIMETYPE_VIDEO_AVC
        // AVC is tried first and VP8 only if no AVC hardware encoder is found.
        val codec = CalbeTroVideoEncoderFactory.findPlatformHardwareEncoder(mime)
            ?: CalbeTroVideoEncoderFactory.findPlatformHardwareEncoder(MediaFormat.MIMETYPE_VIDEO_VP8)
        return codec?.name
    }

    private fun fields(): List<Pair<String, String?>> = listOf(
        "platform" to "android",
        "sdkVersion" to "0.4.18",
        "manufacturer" to Build.MANUFACTURER,
        "model" to Build.MODEL,
        "osVersion" to (Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString()),
        "encoder" to encoder(),
        "region" to region,
    )

    /**
     * Blank and null fields are left out. Each value is cut to 128 characters before URL encoding.
     */
    private fun query(): String = fields()
        .filter { !it.second.isNullOrBlank() }
        .joinToString("&") { (key, value) ->
            "$key=" + URLEncoder.encode(value!!.take(128), "UTF-8")
        }

    /** Cache fingerprint: changes when the device build (SDK/OS/manufacturer/model/encoder/region) changes. */
    private fun queryKey(): String = fields().joinToString("|") { it.second ?: "" }

    /**
     * Canonical sanitization: keep only diagnostic-label characters, trim, cap to [max],
     * and never emit an empty string ("unknown" instead).
     */
    internal fun clean(s: String?, max: Int): String {
        // Disallowed characters become spaces before the trim, and the cap applies after trimming.
        // Example: "Pixel™ 7" becomes "Pixel  7".
        val kept = (s ?: "").replace(Regex("[^A-Za-z0-9 ._\\-+/(),:#]"), " ").trim().take(max)
        // Callers always get a non-empty label.
        return kept.ifEmpty { "unknown" }
    }

    private const val KEY_BODY = "body"
    private const val KEY_ETAG = "etag"
    private const val KEY_AT = "at"
    private const val KEY_DEVICE_KEY = "key"
    private const val KEY_PENDING = "pending"
}
