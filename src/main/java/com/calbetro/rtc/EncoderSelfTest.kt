/*
 * Checks, off the caller's thread, whether the selected H.264 hardware encoder turns 30 synthetic
 * 1280x720 frames into output with keyframe evidence, and switches the codec to software when that
 * check fails. runOnceIfDue gates a run on a stored key, and run lets one test go at a time
 * through the running flag and posts the result to the main thread. testNow bounds the encode with
 * a second thread and a latch. encode drives MediaCodec and returns an observation that
 * SelfTestDecision turns into a verdict. When isCodec2H264 is true, the output is also collected
 * and passed to H264StreamFixer.inspect so the bitstream can be judged.
 */
package com.calbetro.rtc

import android.content.Context
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.Arrays
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/** Optional, bounded proof that an H.264 hardware encoder can produce usable output. */
internal object EncoderSelfTest {
  /**
   * Preferences file whose "version" entry records the key of the last completed test.
   */
  private const val PREFS = "calbetro.selftest"
  private const val MIME = MediaFormat.MIMETYPE_VIDEO_AVC
  private const val WIDTH = 1280
  private const val HEIGHT = 720
  private const val FPS = 30
  /**
   * With KEY_I_FRAME_INTERVAL of 1 at 30 fps, these frames span one second, which is one keyframe
   * interval.
   */
  private const val FRAMES = 30

  /** Caps the inspected sample so a broken encoder cannot grow the app's memory. */
  private const val MAX_INSPECT_BYTES = 2 shl 20

  /** Set while a self-test is in progress. */
  private val running = AtomicBoolean(false)

  /** Runs at most once per app/codec-2 configuration when the client opts in. */
  fun runOnceIfDue(context: Context, enabled: Boolean) {
    val app = context.applicationContext
    val prefs =
        try {
          // If the preferences cannot be opened, the test is skipped rather than run without a
          // record.
          app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        } catch (t: Throwable) {
          return
        }
    // Built from a fixed string and the current codec-2 flag, then compared by shouldRun with the
    // stored value.
    val key =
        SelfTestDecision.versionKey(
            "0.4.18",
            CalbeTroVideoEncoderFactory.h264Codec2Enabled(),
        )
    if (!SelfTestDecision.shouldRun(enabled, prefs.getString("version", null), key)) return
    // The key is stored only through afterDone, which runs after testNow returns. If a test is
    // already running, this call is answered at once without afterDone, so the key stays unsaved
    // and a later call can try again.
    run(app, null) { prefs.edit().putString("version", key).apply() }
  }

  /** Runs one opt-in test without blocking the caller. A call while one runs gets a passing result. */
  fun run(
      context: Context,
      callback: ((AppEncoderSelfTestResult) -> Unit)?,
      afterDone: (() -> Unit)? = null,
  ) {
    val app = context.applicationContext
    val main = Handler(Looper.getMainLooper())
    // compareAndSet lets exactly one caller start a test; every other caller returns at once.
    if (!running.compareAndSet(false, true)) {
      deliver(callback, main, AppEncoderSelfTestResult(true, null, null, 0L))
      return
    }
    try {
      Thread({
            try {
              val result = testNow(app)
              afterDone?.invoke()
              deliver(callback, main, result)
            } catch (t: Throwable) {}
            // Cleared after the try, so a test that threw still lets the next call start.
            running.set(false)
          }, "calbetro-selftest")
          .apply { isDaemon = true }
          .start()
    } catch (t: Throwable) {
      // If the thread cannot be created or started, no worker will clear the flag, so it is
      // cleared here.
      running.set(false)
    }
  }

  private fun deliver(
      callback: ((AppEncoderSelfTestResult) -> Unit)?,
      main: Handler,
      result: AppEncoderSelfTestResult,
  ) {
    if (callback == null) return
    // The callback runs on the main looper, and any exception it throws is swallowed.
    main.post { try { callback(result) } catch (t: Throwable) {} }
  }

  /** The selected H.264 hardware encoder gets one bounded, synthetic GOP of frames. */
  private fun testNow(app: Context): AppEncoderSelfTestResult {
    val start = System.currentTimeMillis()
    // A missing hardware encoder, or a lookup that throws, counts as a pass with no encoder name.
    val info = try { CalbeTroVideoEncoderFactory.findHardwareEncoder(MIME) } catch (t: Throwable) { null }
    if (info == null) {
      AppEngine.debug("encoder self-test: no hardware encoder in use for this codec, nothing to test")
      return AppEncoderSelfTestResult(true, null, null, 0L)
    }
    val name = info.name
    val codec2 = CalbeTroVideoEncoderFactory.isCodec2H264(name)
    var observation: SelfTestDecision.Observation? = null
    val done = CountDownLatch(1)
    // The encode runs on its own daemon thread so a hung codec only costs the bounded wait below.
    Thread({
          try {
            observation = encode(info, codec2)
          } catch (t: Throwable) {}
          done.countDown()
        }, "calbetro-selftest-codec")
        .apply { isDaemon = true }
        .start()
    // Waits at most 3 s, more than encode's own 2 s feeding deadline. An interrupt counts as not
    // finished.
    val finished = try { done.await(3_000L, TimeUnit.MILLISECONDS) } catch (t: Throwable) { false }
    val result =
        if (finished) {
          // Finishing without an observation means encode threw outside its inner try, for example
          // during inspection. That case is reported like encode's own exception path, with the
          // first flag set.
          observation ?: SelfTestDecision.Observation(true, false, false, 0L)
        } else {
          // A hung codec is reported as timed out. Its daemon thread keeps running, and any late
          // observation is ignored.
          SelfTestDecision.Observation(false, true, false, 0L)
        }

    // A null verdict means pass; otherwise it is the failure reason that is logged and returned.
    val verdict = SelfTestDecision.verdict(result)
    val elapsed = System.currentTimeMillis() - start
    AppEngine.debug(
        "encoder self-test encoder=$name result=${verdict ?: "ok"} " +
            "bytes=${result.outputBytes} elapsed=${elapsed}ms" +
            if (result.bitstreamChecked) {
              " codec2=true profile=${result.profileLevelId ?: "none"}"
            } else {
              ""
            },
    )

    // These steps finish before the result is returned, so the callback already sees software
    // forced for H.264.
    if (verdict != null) {
      // Remember the encoder as bad and switch this codec to software.
      CodecMemory.rememberBad(app, MIME, info.name)
      CalbeTroVideoEncoderFactory.forceSoftware(MIME)
      DeviceTelemetry.reportWithoutJoin(app, "encoder_error", "h264", info.name)
      Diagnostics.problem("selftest_failed")
    }
    return AppEncoderSelfTestResult(verdict == null, info.name, verdict, elapsed)
  }

  /**
   * Picks the first of flexible, semi-planar and planar that the encoder lists. A null result
   * makes encode report the encoder unusable without creating a codec.
   */
  private fun colorFormat(info: MediaCodecInfo): Int? {
    val caps = info.getCapabilitiesForType(MIME)
    return intArrayOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
        )
        .firstOrNull { it in caps.colorFormats }
  }

  /**
   * Feeds synthetic YUV420 frames until a keyframe and output have appeared and all frames are
   * queued, or until the deadline passes.
   */
  private fun encode(info: MediaCodecInfo, codec2: Boolean): SelfTestDecision.Observation {
    val inspection = if (codec2) ByteArrayOutputStream() else null
    var codec: MediaCodec? = null
    var outputBytes = 0L
    var keyFrame = false
    var unusable = false
    var timedOut = false
    try {
      val color = colorFormat(info) ?: return SelfTestDecision.Observation(true, false, false, 0L)
      val format = MediaFormat.createVideoFormat(MIME, WIDTH, HEIGHT).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, color)
        setInteger(MediaFormat.KEY_BIT_RATE, 1_800_000)
        setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
        // One second at 30 fps asks for a keyframe at least every 30 frames, so the fed frames
        // form one GOP.
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        // Only the codec-2 path sets constrained settings: CBR, baseline profile (constrained
        // baseline on API 27+), level 3.1, no B-frames, realtime priority, low latency on API 30+,
        // and headers prepended to sync frames on API 29+.
        if (codec2) {
          setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
          setInteger(
              MediaFormat.KEY_PROFILE,
              if (Build.VERSION.SDK_INT >= 27) MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline
              else MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline,
          )
          setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31)
          setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
          setInteger(MediaFormat.KEY_PRIORITY, 0)
          if (Build.VERSION.SDK_INT >= 30) setInteger(MediaFormat.KEY_LATENCY, 1)
          if (Build.VERSION.SDK_INT >= 29) setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1)
        }
      }
      codec = MediaCodec.createByCodecName(info.name).apply {
        configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        start()
      }
      // 1280 * 720 * 3 / 2 = 1,382,400 bytes: a full-size luma plane plus two quarter-size chroma
      // planes.
      val frameSize = WIDTH * HEIGHT * 3 / 2
      val yuv = ByteArray(frameSize)
      val bufferInfo = MediaCodec.BufferInfo()
      val firstFedAt = System.currentTimeMillis()
      var fed = 0
      while (true) {
        // The 2 s deadline is measured from before the first frame is queued. Passing it marks a
        // timeout and leaves the loop.
        if (System.currentTimeMillis() - firstFedAt > 2_000L) { timedOut = true; break }
        // Success needs all three: keyframe evidence, some output bytes, and all 30 frames queued.
        if (keyFrame && outputBytes > 0 && fed >= FRAMES) break
        if (fed < FRAMES) {
          // Waits up to 5,000 µs for an input buffer; a negative index just skips feeding this
          // round.
          val input = codec.dequeueInputBuffer(5_000)
          if (input >= 0) {
            codec.getInputBuffer(input)?.also { buffer ->
              val shade = (16 + fed * 6).toByte()
              Arrays.fill(yuv, 0, WIDTH * HEIGHT, shade)
              Arrays.fill(yuv, WIDTH * HEIGHT, frameSize, 0x80.toByte())
              buffer.clear()
              // Copies no more than the buffer's remaining space, so a smaller input buffer gets a
              // truncated frame rather than an overflow.
              val count = minOf(buffer.remaining(), frameSize)
              buffer.put(yuv, 0, count)
              // Timestamps are in microseconds: frame 1 is at 33,333 and frame 29 at 966,666.
              codec.queueInputBuffer(input, 0, count, fed * 1_000_000L / FPS, 0)
              fed += 1
            }
          }
        }
        // Output is polled every round. Negative codes other than a format change fall through the
        // when unhandled.
        val index = codec.dequeueOutputBuffer(bufferInfo, 5_000)
        when {
          index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            // A format change that carries csd-0 also counts as keyframe evidence.
            if (codec.outputFormat.containsKey("csd-0")) keyFrame = true
          }
          index >= 0 -> {
            if (bufferInfo.size > 0) {
              outputBytes += bufferInfo.size
              keyFrame = keyFrame || bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0 ||
                  bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
              // The cap is 2 shl 20 = 2,097,152 bytes and is checked before each write, so the
              // sample can exceed it by at most one output buffer.
              if (inspection != null && inspection.size() < MAX_INSPECT_BYTES) {
                codec.getOutputBuffer(index)?.let { buffer ->
                  buffer.position(bufferInfo.offset)
                  buffer.limit(bufferInfo.offset + bufferInfo.size)
                  val frameBytes = ByteArray(bufferInfo.size).also { buffer.get(it) }
                  inspection.write(frameBytes)
                }
              }
            }
            // Every dequeued buffer is released, empty or not, so the encoder keeps free output
            // buffers.
            codec.releaseOutputBuffer(index, false)
          }
        }
      }
    } catch (t: Throwable) {
      // Any exception, including one from configure or start, marks the encoder unusable and keeps
      // the counts gathered so far.
      unusable = true
    } finally {
      val active = codec
      if (active != null) {
        // Stop is in its own try so that release still runs if stop throws.
        try { active.stop() } catch (t: Throwable) {}
        try { active.release() } catch (t: Throwable) {}
      }
    }
    if (inspection == null) {
      return SelfTestDecision.Observation(unusable, timedOut, keyFrame, outputBytes)
    }
    // The whole collected sample is inspected once, after the codec has been released.
    val nal = H264StreamFixer.inspect(inspection.toByteArray())
    return SelfTestDecision.Observation(
        unusable,
        timedOut,
        keyFrame,
        outputBytes,
        bitstreamChecked = true,
        bitstreamOk = SelfTestDecision.bitstreamOk(nal),
        profileLevelId = nal.profile?.profileLevelId,
    )
  }
}
