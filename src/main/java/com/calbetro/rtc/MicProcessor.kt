package com.calbetro.rtc

import io.livekit.android.audio.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Local mic shaping applied to captured audio before publish.
 *
 * Order on each buffer:
 *   1. Noise suppression via [ClearVoiceDenoiser]. Skipped when [clearVoice]
 *      is off, in which case the denoiser is reset.
 *   2. Noise gate — mutes the residual noise floor between speech.
 *   3. AGC — slow loudness normaliser with gain clamped to 0.25..8.0.
 *   4. Manual gain ([gainPercent]) combined with the above, followed by a
 *      soft knee limiter.
 *
 * Values are mutable because the caller's settings can change at runtime.
 */
class MicProcessor(
    @Volatile var gainPercent: Int,
    @Volatile var gateThresholdDbfs: Float,
    @Volatile var agcTargetDbfs: Int,
) : AudioProcessorInterface {

    /** Owned so its state can be reset when [clearVoice] is off. */
    private val denoiser = ClearVoiceDenoiser()

    /** Enables the denoiser stage. */
    @Volatile var clearVoice: Boolean = false

    /**
     * This is never cleared, not even by initialize or reset. Normalised floats stay within ±1, so
     * a peak above 2 implies 16-bit-range samples.
     */
    @Volatile private var s16Scale = false

    // DSP state
    private var gateGain = 1f
    private var agcGain = 1f

    /**
     * A threshold of -infinity turns the gate off, because every level then counts as speaking. An
     * AGC target of 0 turns AGC off.
     */
    override fun isEnabled(): Boolean =
        clearVoice || gainPercent != 100 || gateThresholdDbfs > Float.NEGATIVE_INFINITY || agcTargetDbfs != 0

    override fun getName(): String = "calbetro-mic"

    override fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int) {
        gateGain = 1f; agcGain = 1f
    }

    override fun resetAudioProcessing(newRate: Int) {
        gateGain = 1f; agcGain = 1f
    }

    /**
     * An exception part-way through can leave the buffer partly processed.
     */
    override fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        // Any failure is swallowed so the audio thread keeps running.
        try { process(numBands, numFrames, buffer) } catch (_: Throwable) { /* audio thread, swallow */ }
    }

    private fun process(numBands: Int, numFrames: Int, buffer: ByteBuffer) {
        // Samples are floats in native byte order. Reinterpret as a
        // FloatBuffer view so we can read/write samples by index.
        val fb = buffer.order(ByteOrder.nativeOrder()).asFloatBuffer()
        val n = minOf(numBands * numFrames, fb.limit())
        if (n <= 0) return

        // Step 1: denoiser, reset while disabled.
        if (clearVoice) denoiser.process(fb, n) else denoiser.reset()

        // Steps 2-4: gain + gate + AGC, sampled at the same n window.
        // RMS + peak in one pass — peak drives lazy s16 detection.
        var sum = 0.0
        var peak = 0f
        for (i in 0 until n) {
            val v = fb.get(i)
            val a = kotlin.math.abs(v)
            if (a > peak) peak = a
            sum += (v * v).toDouble()
        }
        // Once a peak above 2.0 shows up, treat samples as 16-bit scale from then on.
        if (!s16Scale && peak > 2f) s16Scale = true
        val scale = if (s16Scale) S16 else 1f
        val rms = sqrt(sum / n.toDouble())
        // The 1e-9 keeps log10 finite on silence, which yields about -180 dBFS.
        val levelDb = (20 * log10(rms / scale + 1e-9)).toFloat()

        // Gate target + smoothing (fast-open, slow-close)
        val speaking = levelDb >= gateThresholdDbfs
        val gateTarget = if (speaking) 1f else GATE_FLOOR
        // Smoothing runs once per buffer, not per sample: it moves halfway toward the target when
        // opening and 5% when closing.
        gateGain += (gateTarget - gateGain) * if (gateTarget > gateGain) 0.5f else 0.05f

        // AGC: gain clamped to 0.25..8.0, faster when reducing than when raising.
        if (agcTargetDbfs != 0 && speaking) {
            // With a target of -20 dBFS and a level of -32 dBFS, the gain is 10^(12/20) ≈ 3.98,
            // inside the clamp.
            val desired = 10.0.pow(((agcTargetDbfs - levelDb) / 20.0)).toFloat()
                .coerceIn(AGC_MIN, AGC_MAX)
            // Outside speech with AGC on, agcGain is held at its last value.
            agcGain += (desired - agcGain) * if (desired < agcGain) 0.3f else 0.02f
        } else if (agcTargetDbfs == 0) {
            agcGain = 1f
        }

        val total = gateGain * agcGain * (gainPercent / 100f)
        // Exact unity gain also skips the limiter, so the samples stay as they are.
        if (total == 1f) return

        // Apply gain in the float domain; soft knee keeps headroom predictable.
        for (i in 0 until n) {
            var y = fb.get(i) / scale * total
            val a = kotlin.math.abs(y)
            if (a > KNEE) {
                val sign = if (y < 0) -1f else 1f
                val over = a - KNEE
                // Levels above the knee approach 1.0 asymptotically: an input of 1.0 becomes 0.8 +
                // (1 − e⁻¹)·0.2 ≈ 0.926.
                val softened = KNEE + (1f - kotlin.math.exp(-over / (1f - KNEE))) * (1f - KNEE)
                y = sign * softened
            }
            fb.put(i, y * scale)
        }
    }

    private companion object {
        const val S16 = 32768f
        const val KNEE = 0.8f
        const val GATE_FLOOR = 0.1f
        const val AGC_MIN = 0.25f
        const val AGC_MAX = 8f
    }
}
