package com.calbetro.rtc

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Bounded, thread-safe ring of timestamped diagnostics lines. Capacity bounds the window: one
 * event = one line, so a fixed capacity = "the last N events".
 */
class DiagRing(val capacity: Int = 1500) {
    /**
     * Capacity must be at least 1, because add() indexes the arrays and takes the modulo by it.
     */
    private val times = LongArray(capacity)
    private val lines = arrayOfNulls<String>(capacity)
    private var next = 0
    private var count = 0

    @Synchronized
    fun add(line: String, now: Long = System.currentTimeMillis()) {
        times[next] = now
        lines[next] = line
        // Once full, the write position wraps around and overwrites the oldest entry.
        next = (next + 1) % capacity
        if (count < capacity) count++
    }

    @Synchronized fun size(): Int = count

    @Synchronized
    fun clear() {
        // Old timestamps are left in place, and count 0 keeps them from being read.
        lines.fill(null); next = 0; count = 0
    }

    /** Entries oldest-to-newest. */
    @Synchronized
    fun entries(): List<Pair<Long, String>> {
        val out = ArrayList<Pair<Long, String>>(count)
        // For example, with capacity 5, next 2 and count 5, reading starts at slot 2, the oldest
        // entry.
        val start = (next - count + capacity) % capacity
        for (i in 0 until count) {
            val k = (start + i) % capacity
            lines[k]?.let { out.add(times[k] to it) }
        }
        return out
    }

    /**
     * Lines prefixed with their UTC HH:mm:ss.SSS time, newest-complete under an optional [maxBytes] cap:
     * entries are walked newest-first so an oversize ring drops its OLDEST tail, and lines are
     * only ever dropped whole.
     */
    fun snapshot(scrub: (String) -> String = { it }, maxBytes: Int = Int.MAX_VALUE): List<String> {
        // SimpleDateFormat is not thread-safe, so each call builds its own formatter.
        val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
        // entries() copies under the lock, so scrub runs without holding it.
        val all = entries()
        val out = ArrayList<String>(all.size)
        var bytes = 0
        for (i in all.indices.reversed()) {
            val line = "${fmt.format(Date(all[i].first))} ${scrub(all[i].second)}"
            val cost = line.toByteArray(Charsets.UTF_8).size + 1 // +1 for the joining newline
            // Stopping here rather than skipping leaves no gaps. A maxBytes of 0 returns an empty
            // list.
            if (bytes + cost > maxBytes) break // drop the OLDEST remainder whole
            bytes += cost
            out.add(line)
        }
        // This restores oldest-to-newest order after the newest-first walk.
        out.reverse()
        return out
    }
}
