package com.calbetro.rtc

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import io.livekit.android.audio.MixerAudioBufferCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlin.math.min

/**
 * Plays a local file AND mixes it into the outgoing microphone stream.
 *
 * The file is decoded (MediaCodec + MediaExtractor) on a background thread into
 * a ring buffer of 16-bit PCM at whatever rate/channels the microphone is
 * recording in (the LiveKit callback tells us). On every recording callback we
 * pull the same amount of PCM out of the ring, apply publish gain, and return it
 * to the mixer, which adds it to the microphone audio before encoding.
 * The same samples are mirrored to an [AudioTrack] for local playback.
 *
 * Microphone volume is applied directly to the incoming mic bytes in place.
 * A pump thread keeps local playback going when microphone callbacks stop
 * arriving for 200 ms.
 */
class MusicMixer(private val listener: Listener) : MixerAudioBufferCallback() {

    interface Listener {
        fun onMusicStateChanged(state: AppMusicState)
        fun onMusicFinished()
        fun onMusicError(error: Throwable)
    }

    // --- volumes (0-100), read by the audio thread ---------------------------
    @Volatile var playoutVolume: Int = 100      // file gain for local playback
    @Volatile var publishVolume: Int = 100      // file gain mixed into the publish
    @Volatile var playoutUsage: Int = AudioAttributes.USAGE_VOICE_COMMUNICATION
    @Volatile var micMuted: Boolean = false
    /** Microphone capture level (0-100), applied to the incoming mic bytes. */
    @Volatile var recordingVolume: Int = 100

    // --- state ---------------------------------------------------------------
    @Volatile private var state: AppMusicState = AppMusicState.STOPPED
    private val paused = AtomicBoolean(false)
    private val stopRequested = AtomicBoolean(false)

    // PCM ring buffer (mono or stereo interleaved 16-bit)
    private val ring = ShortArray(16000 * 2 * 12)   // up to 12 s at 16 kHz stereo
    /**
     * readPos, writePos and stored are guarded by lock; positions wrap modulo ring.size and stored
     * counts buffered shorts across all channels.
     */
    private var readPos = 0
    private var writePos = 0
    private var stored = 0                           // samples currently buffered
    private val lock = Object()

    // Stream format (set from the mic callback, used by the decoder to resample)
    private var targetRate = 48000
    private var targetChannels = 1
    private val formatKnown = AtomicBoolean(false)

    // Threads
    private var decoder: Thread? = null
    private var pump: Thread? = null

    // Local playout
    private var playout: AudioTrack? = null
    private val playoutLock = Object()

    // Progress (ms)
    private val positionMs = AtomicLong(0)
    private val durationMs = AtomicLong(0)
    private val seekToMs = AtomicLong(-1)
    private val lastCallbackNs = AtomicLong(0)

    // Remaining passes over the file (Int.MAX_VALUE = loop forever)
    private val loops = AtomicInteger(1)

    // --- public control ------------------------------------------------------
    val currentState: AppMusicState get() = state
    fun getPosition() = positionMs.get().toInt()
    fun getDuration() = durationMs.get().toInt()

    /**
     * Stops any previous track first so its threads see stopRequested before the flag is cleared
     * for the new run. A loopCount of zero or less loops forever; a startMs of zero or less starts
     * at the beginning.
     */
    fun play(path: String, loopCount: Int, startMs: Int) {
        val oldDecoder = decoder
        val oldPump = pump
        stop()
        // Wait for the previous run's threads to exit so none of them sees the flag cleared below.
        for (t in listOf(oldDecoder, oldPump)) if (t != null && t !== Thread.currentThread()) t.join()
        stopRequested.set(false)
        paused.set(false)
        loops.set(if (loopCount <= 0) Int.MAX_VALUE else loopCount)
        seekToMs.set(if (startMs > 0) startMs.toLong() else -1)
        synchronized(lock) { readPos = 0; writePos = 0; stored = 0 }
        setState(AppMusicState.PLAYING)

        decoder = Thread({ decodeLoop(path) }, "calbetro-music-decode").apply {
            isDaemon = true
            start()
        }
        pump = Thread({ pumpLoop() }, "calbetro-music-pump").apply {
            isDaemon = true
            start()
        }
    }

    fun pause() {
        if (state != AppMusicState.PLAYING) return
        paused.set(true)
        playout?.pause()
        setState(AppMusicState.PAUSED)
    }

    fun resume() {
        if (state != AppMusicState.PAUSED) return
        paused.set(false)
        playout?.play()
        setState(AppMusicState.PLAYING)
    }

    fun stop() {
        if (state == AppMusicState.STOPPED && decoder == null) return
        stopRequested.set(true)
        paused.set(false)
        // Interrupt wakes the threads out of sleep or wait; the decoder's finally block still
        // releases the codec and extractor.
        decoder?.interrupt(); decoder = null
        pump?.interrupt(); pump = null
        // notifyAll wakes a decoder blocked in put on a full ring.
        synchronized(lock) { readPos = 0; writePos = 0; stored = 0; lock.notifyAll() }
        releasePlayout()
        positionMs.set(0)
        setState(AppMusicState.STOPPED)
    }

    fun seek(ms: Int) {
        // Clearing the ring drops samples decoded from the old position; the decoder applies
        // seekToMs on its next loop pass.
        seekToMs.set(max(0, ms).toLong())
        synchronized(lock) { readPos = 0; writePos = 0; stored = 0; lock.notifyAll() }
    }

    // --- capture-side mix ----------------------------------------------------
    override fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long
    ): MixerAudioBufferCallback.BufferResponse? {
        // The pump compares against this time to detect 200 ms without callbacks.
        lastCallbackNs.set(System.nanoTime())
        // Track the microphone's format so the decoder resamples to match.
        if (targetRate != sampleRate || targetChannels != channelCount) {
            targetRate = sampleRate
            targetChannels = channelCount
            synchronized(lock) { readPos = 0; writePos = 0; stored = 0 }
            releasePlayout()
        }
        // Releases the decoder's wait for a known format.
        formatKnown.set(true)

        // Apply microphone capture volume to the incoming mic bytes.
        val micGain = if (micMuted) 0 else recordingVolume
        // Muting zeroes the mic samples in place rather than dropping the buffer.
        if (micGain != 100 && bytesRead > 0) {
            scaleInPlace(originalBuffer, bytesRead, micGain / 100f)
        }

        // Pull as many file samples as the mic delivered, play them locally and
        // hand them to the mixer at publish gain (zero-padded if the ring ran short).
        if (state == AppMusicState.PLAYING) {
            // Two bytes per 16-bit sample, interleaved across channels: 10 ms of 48 kHz mono is
            // 960 bytes, so 480 samples.
            val needSamples = bytesRead / 2
            if (needSamples > 0) {
                val slice = ShortArray(needSamples)
                // Returns 0 while paused or when the ring is empty; returning null then adds no
                // file audio to the mix.
                val got = take(slice)
                if (got > 0) {
                    writePlayout(slice, got)
                    val pub = publishVolume / 100f
                    val out = ByteBuffer.allocateDirect(needSamples * 2).order(ByteOrder.nativeOrder())
                    for (i in 0 until needSamples) {
                        // Zero-pads past got so the response is exactly as long as the mic buffer.
                        out.putShort(if (i < got) clip(slice[i] * pub) else 0.toShort())
                    }
                    out.flip()
                    // Position advances only by samples actually taken, not by padding.
                    advancePosition(got)
                    return MixerAudioBufferCallback.BufferResponse(out, captureTimeNs)
                }
            }
        }
        return null
    }

    // --- decode thread -------------------------------------------------------
    private fun decodeLoop(path: String) {
        // Int.MAX_VALUE is never decremented, so that loop only ends on stop.
        var remainingLoops = loops.get()
        try {
            while (!stopRequested.get() && remainingLoops > 0) {
                decodeOnce(path)
                if (stopRequested.get()) return
                if (remainingLoops != Int.MAX_VALUE) remainingLoops--
                if (remainingLoops > 0) positionMs.set(0)
            }
            // Let the ring drain before reporting the end of the track.
            while (!stopRequested.get()) {
                val s = synchronized(lock) { stored }
                if (s <= 0) break
                Thread.sleep(20)
            }
            if (!stopRequested.get()) {
                // Ends local playback writes for this run before the track is released.
                stopRequested.set(true)
                releasePlayout()
                setState(AppMusicState.STOPPED)
                listener.onMusicFinished()
            }
        } catch (_: InterruptedException) {
        } catch (t: Throwable) {
            setState(AppMusicState.STOPPED)
            listener.onMusicError(t)
        }
    }

    private fun decodeOnce(path: String) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(path)
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("No audio track in $path")
            extractor.selectTrack(trackIndex)
            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                // KEY_DURATION is in microseconds.
                durationMs.set(format.getLong(MediaFormat.KEY_DURATION) / 1000L)
            }

            val decoderCodec = MediaCodec.createDecoderByType(mime)
            codec = decoderCodec
            decoderCodec.configure(format, null, null, 0)
            decoderCodec.start()

            // Initial values come from the container; INFO_OUTPUT_FORMAT_CHANGED replaces them
            // with the decoder's actual output format.
            var srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var srcCh = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)

            val info = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            while (!outputDone) {
                if (stopRequested.get()) break          // cancellation: finally block tears down

                // Pending seek.
                val seekMs = seekToMs.getAndSet(-1L)
                if (seekMs >= 0) {
                    // A closest-sync seek can land before the requested time, yet position reports
                    // the requested ms. flush discards queued buffers, and inputDone is reset so a
                    // seek after end of input resumes feeding.
                    extractor.seekTo(seekMs * 1000L, MediaExtractor.SEEK_TO_CLOSEST_SYNC)
                    decoderCodec.flush()
                    positionMs.set(seekMs)
                    inputDone = false
                }

                if (!inputDone) {
                    // A 10 ms timeout keeps the loop rechecking stop and seek requests.
                    val inIdx = decoderCodec.dequeueInputBuffer(10_000)
                    if (inIdx >= 0) {
                        val buf = decoderCodec.getInputBuffer(inIdx)!!
                        val size = extractor.readSampleData(buf, 0)
                        if (size < 0) {
                            decoderCodec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            decoderCodec.queueInputBuffer(inIdx, 0, size, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outIdx = decoderCodec.dequeueOutputBuffer(info, 10_000)
                if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    val f = decoderCodec.outputFormat
                    srcRate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    srcCh = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                } else if (outIdx >= 0) {
                    val outBuf = decoderCodec.getOutputBuffer(outIdx)!!
                    if (info.size > 0) {
                        // Wait briefly for the mic format if it has not arrived yet.
                        var waited = 0
                        // Waits up to 500 ms; after that the default 48000 Hz mono target is used.
                        while (!formatKnown.get() && waited < 500 && !stopRequested.get()) {
                            Thread.sleep(10); waited += 10
                        }
                        val pcm = ShortArray(info.size / 2)
                        // Setting position to info.offset makes asShortBuffer start at the first
                        // valid byte; output is read as 16-bit PCM.
                        outBuf.order(ByteOrder.nativeOrder()).position(info.offset)
                        outBuf.asShortBuffer().get(pcm)
                        // Resample + remix to the microphone's format.
                        val converted = convert(pcm, srcRate, srcCh, targetRate, targetChannels)
                        // put blocks while the ring is full, pacing decoding to consumption.
                        put(converted)
                    }
                    decoderCodec.releaseOutputBuffer(outIdx, false)
                    if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                        outputDone = true
                    }
                }
            }
        } finally {
            // Stop or release failures are swallowed so the extractor is still released.
            try {
                codec?.stop()
                codec?.release()
            } catch (_: Throwable) {
            }
            extractor.release()
        }
    }

    /**
     * Linear resample + channel remap of 16-bit interleaved PCM.
     * Good enough for music under the microphone bed; not a quality benchmark.
     */
    private fun convert(src: ShortArray, srcRate: Int, srcCh: Int, dstRate: Int, dstCh: Int): ShortArray {
        val srcFrames = src.size / srcCh
        // Example: 1024 stereo frames at 44100 Hz to 48000 Hz gives 1024 * 48000 / 44100 = 1114
        // frames, ratio about 0.919.
        val dstFrames = if (srcRate == dstRate) srcFrames else (srcFrames.toLong() * dstRate / srcRate).toInt()
        val out = ShortArray(dstFrames * dstCh)
        val ratio = srcFrames.toDouble() / dstFrames.toDouble()
        for (i in 0 until dstFrames) {
            val srcPos = i * ratio
            val s0 = srcPos.toInt().coerceAtMost(srcFrames - 1)
            // The last source frame is paired with itself because no next frame is available in
            // this chunk.
            val s1 = (s0 + 1).coerceAtMost(srcFrames - 1)
            val frac = (srcPos - s0).toFloat()
            for (c in 0 until dstCh) {
                // Equal channel counts map one to one; a mono source is copied to every output
                // channel; any other mismatch uses the average of all source channels.
                val ch = if (srcCh == dstCh) c else if (srcCh == 1) 0 else -1
                val a: Float
                val b: Float
                if (ch >= 0) {
                    a = src[s0 * srcCh + ch].toFloat()
                    b = src[s1 * srcCh + ch].toFloat()
                } else { // downmix: average all source channels
                    a = avg(src, s0 * srcCh, srcCh)
                    b = avg(src, s1 * srcCh, srcCh)
                }
                out[i * dstCh + c] = clip(a + frac * (b - a))
            }
        }
        return out
    }

    private fun avg(s: ShortArray, off: Int, n: Int): Float {
        var sum = 0f
        for (k in 0 until n) sum += s[off + k]
        return sum / n
    }

    // --- ring buffer ---------------------------------------------------------
    private fun put(data: ShortArray) {
        var offset = 0
        while (offset < data.size && !stopRequested.get()) {
            synchronized(lock) {
                // wait(20) rechecks stopRequested at least every 20 ms while the ring is full.
                while (stored >= ring.size - 1 && !stopRequested.get()) lock.wait(20)
                val free = ring.size - stored
                // Writes what fits and loops for the rest, so large chunks are split across waits.
                val n = min(free, data.size - offset)
                for (i in 0 until n) {
                    ring[writePos] = data[offset + i]
                    writePos = (writePos + 1) % ring.size
                }
                stored += n
                offset += n
                lock.notifyAll()
            }
        }
    }

    private fun take(dst: ShortArray): Int {
        synchronized(lock) {
            // Paused reads consume nothing, so the ring keeps its place until resume.
            if (paused.get()) return 0
            val n = min(stored, dst.size)
            for (i in 0 until n) {
                dst[i] = ring[readPos]
                readPos = (readPos + 1) % ring.size
            }
            stored -= n
            lock.notifyAll()
            return n
        }
    }

    // --- local playout (mirror of the mixed stream) --------------------------
    private fun ensurePlayout(): AudioTrack? {
        playout?.let { return it }
        return try {
            // Built from the current target format; playoutUsage is read only here, so a change
            // applies when the track is next created.
            val channelMask =
                if (targetChannels == 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
            val minBuf = AudioTrack.getMinBufferSize(
                targetRate, channelMask, AudioFormat.ENCODING_PCM_16BIT
            )
            AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(playoutUsage)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(targetRate)
                        .setChannelMask(channelMask)
                        .build()
                )
                .setBufferSizeInBytes(maxOf(minBuf, targetRate * targetChannels * 2 / 5))
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
                .also { it.play() }
                .also { playout = it }
        } catch (t: Throwable) {
            // The error goes to the listener and null skips local playback for this chunk.
            listener.onMusicError(t); null
        }
    }

    private fun writePlayout(slice: ShortArray, n: Int) {
        synchronized(playoutLock) {
            if (stopRequested.get()) return
            val track = ensurePlayout() ?: return
            val vol = playoutVolume / 100f
            val buf = ShortArray(n) { i -> clip(slice[i] * vol) }
            // Non-blocking so the capture callback is never stalled; samples that do not fit are not
            // retried.
            track.write(buf, 0, n, AudioTrack.WRITE_NON_BLOCKING)
        }
    }

    private fun releasePlayout() {
        synchronized(playoutLock) {
            playout?.run { runCatching { stop(); release() } }
            playout = null
        }
    }

    // --- local-playout pump --------------------------------------------------
    // When no microphone callback has arrived for 200 ms, feed local playback
    // from the ring in 10 ms chunks so the file keeps playing.
    private fun pumpLoop() {
        // Computed once from the format current at start: 10 ms of 48000 Hz mono is 480 samples.
        val frame = targetRate / 100 * targetChannels
        try {
            while (!stopRequested.get()) {
                Thread.sleep(10)
                if (state == AppMusicState.PLAYING && System.nanoTime() - lastCallbackNs.get() >= 200_000_000L) {
                    val slice = ShortArray(frame)
                    val got = take(slice)
                    if (got != 0) {
                        writePlayout(slice, got)
                        advancePosition(got)
                    }
                }
            }
        } catch (_: InterruptedException) {
        }
    }

    private fun advancePosition(samples: Int) {
        // Integer division truncates: 960 samples at 48000 Hz stereo adds 10 ms.
        positionMs.addAndGet((samples.toLong() * 1000L) / targetChannels / targetRate)
    }

    private fun setState(s: AppMusicState) {
        // The listener is notified only on an actual change.
        if (state != s) {
            state = s
            listener.onMusicStateChanged(s)
        }
    }

    // --- in-place ops on the shared capture buffer ---------------------------
    private fun scaleInPlace(buf: ByteBuffer, bytes: Int, gain: Float) {
        // duplicate leaves the caller's position, limit and byte order untouched; absolute get and
        // put index by byte.
        val sb = buf.duplicate().order(ByteOrder.nativeOrder())
        val n = bytes / 2
        for (i in 0 until n) sb.putShort(i * 2, clip(sb.getShort(i * 2) * gain))
    }

    /**
     * Clamps to the 16-bit range before conversion so loud gains saturate instead of wrapping.
     */
    private fun clip(v: Float): Short = max(-32768f, min(32767f, v)).toInt().toShort()
}
