/*
 * Denoises audio blocks in place: each process call takes n samples, uses n as the hop H, analyses
 * a 2H frame made of the previous and current blocks, gates its spectrum and overlap-adds the
 * result back into the same buffer. The frame history, overlap tail, smoothed power, noise floor
 * and per-bin gains carry over between calls, so calls must come in stream order. Output lags
 * input by one hop. A new block size, or reset, rebuilds all state and restarts noise estimation.
 */
package com.calbetro.rtc

import java.nio.FloatBuffer

/**
 * Voice-preserving spectral-gating denoiser (block-FFT overlap-add). Analyses the
 * microphone spectrum, estimates a smoothed noise floor, builds a time-frequency
 * mask that attenuates only genuine noise bins, and resynthesises the signal.
 * Gains never exceed 1: no amplification, no levelling.
 */
internal class ClearVoiceDenoiser {
    private lateinit var window: FloatArray
    private lateinit var inFrame: FloatArray
    private lateinit var overlap: FloatArray
    private lateinit var re: FloatArray
    private lateinit var im: FloatArray
    private lateinit var smoothPower: FloatArray
    private lateinit var noise: FloatArray
    private lateinit var gain: FloatArray
    private var frames = 0
    private var hop = 0
    private var fftSize = 0

    private fun setup(n: Int) {
        hop = n
        // Zero-padded FFT length: n=480 gives 959, then 512, then 1024, which is at least the
        // 960-sample frame; n=512 gives exactly 1024.
        fftSize = Integer.highestOneBit(n * 2 - 1) shl 1  // next pow2 >= 2H
        val frame = n * 2
        // Square-root Hann is applied on both analysis and synthesis, so the combined Hann window
        // sums to 1 at 50% overlap: w(i)+w(i+H) = 1.
        window = FloatArray(frame) { i ->
            kotlin.math.sqrt(
                0.5 - 0.5 * kotlin.math.cos(2.0 * Math.PI * i / frame)
            ).toFloat()
        }
        inFrame = FloatArray(frame)
        overlap = FloatArray(n)
        re = FloatArray(fftSize); im = FloatArray(fftSize)
        val bins = fftSize / 2 + 1
        smoothPower = FloatArray(bins); noise = FloatArray(bins)
        gain = FloatArray(bins) { 1f }
        frames = 0
    }

    /**
     * A zero hop makes the next process call run setup, clearing all history.
     */
    fun reset() { hop = 0 }

    fun process(buf: FloatBuffer, n: Int) {
        // Blocks of one sample or none pass through untouched.
        if (n <= 1) return
        if (n != hop) setup(n)
        val frame = hop * 2

        // ── Analysis: shift in H new samples, window the frame ──
        System.arraycopy(inFrame, hop, inFrame, 0, hop)
        // The previous block now occupies the first half; the new block fills the second.
        for (i in 0 until hop) inFrame[hop + i] = buf.get(i)
        // Clearing both arrays keeps the padding beyond the frame zero and the input purely real.
        java.util.Arrays.fill(re, 0f); java.util.Arrays.fill(im, 0f)
        for (i in 0 until frame) re[i] = inFrame[i] * window[i]
        fft(re, im, false)

        // ── Noise estimation + mask ──
        val bins = fftSize / 2 + 1
        for (k in 0 until bins) {
            val p = re[k] * re[k] + im[k] * im[k]
            // Exponential smoothing per bin; e.g. a previous 10 and a new power of 20 give
            // 0.7*10+0.3*20 = 13. The first frame is taken raw.
            smoothPower[k] = if (frames == 0) p else POWER_SMOOTH * smoothPower[k] + (1 - POWER_SMOOTH) * p
        }
        if (frames == 0) {
            // The first noise floor is the median smoothed power, the same for every bin.
            val sorted = smoothPower.copyOf(); sorted.sort()
            val init = sorted[bins / 2]; for (k in 0 until bins) noise[k] = init
        }
        for (k in 0 until bins) {
            // Three-bin average; edge bins repeat themselves in place of the missing neighbour.
            val around = (smoothPower[maxOf(0, k - 1)] + smoothPower[k] + smoothPower[minOf(bins - 1, k + 1)]) / 3f
            // The floor drops quickly toward quieter input but rises at most 0.5% per frame, e.g.
            // floor 100 and power 200 give 100.5.
            val adapt = if (around < noise[k]) { FALL * noise[k] + (1f - FALL) * around }
                        else minOf(RISE * noise[k], around)
            noise[k] = if (frames == 0) noise[k] else adapt
            // Power at or below three times the floor gets the 0.10 minimum; six times the floor
            // gives 1-3/6 = 0.5.
            val frac = if (around <= 0f) FLOOR else (1f - OVER * noise[k] / around).coerceIn(FLOOR, 1f)
            // Gain rises at once but falls smoothly: old 1.0 and new 0.1 give 0.46.
            val g = if (frac > gain[k]) frac else 0.4f * frac + 0.6f * gain[k]
            gain[k] = g
            re[k] *= g; im[k] *= g
            // Mirror the suppressed spectrum into the conjugate-symmetric half: a real
            // signal's FFT bin k = conj(bin fftSize-k). Filtering happens in the positive
            // half, so the negative-frequency bins are rebuilt from it to keep the
            // inverse FFT real and gated.
            if (k in 1 until fftSize / 2) {
                re[fftSize - k] = re[k]
                im[fftSize - k] = -im[k]
            }
        }

        // ── Synthesis: inverse FFT, overlap-add ──
        fft(re, im, true)
        // Only the first 2H outputs of the inverse transform are used; the windowed second half
        // becomes the next call's overlap.
        for (i in 0 until hop) {
            buf.put(i, overlap[i] + re[i] * window[i])
            overlap[i] = re[hop + i] * window[hop + i]
        }
        frames++
    }

    private companion object {
        const val POWER_SMOOTH = 0.7f
        const val RISE = 1.005f
        const val FALL = 0.7f
        const val FLOOR = 0.10f
        const val OVER = 3.0f

        /** In-place iterative radix-2 FFT; inverse scales. */
        fun fft(re: FloatArray, im: FloatArray, inverse: Boolean) {
            // Requires n to be a power of two, which setup guarantees for fftSize.
            val n = re.size
            var j = 0
            // Bit-reversal reordering, so the stages below can combine pairs in place.
            for (i in 1 until n) {
                var bit = n shr 1
                while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
                j = j xor bit
                if (i < j) {
                    var t = re[i]; re[i] = re[j]; re[j] = t
                    t = im[i]; im[i] = im[j]; im[j] = t
                }
            }
            val sign = if (inverse) 1 else -1
            var len = 2
            // Each stage merges halves of length len/2, rotating the twiddle factor by recurrence
            // in double precision.
            while (len <= n) {
                val ang = 2.0 * Math.PI / len * sign
                val wr = kotlin.math.cos(ang); val wi = kotlin.math.sin(ang)
                var i = 0
                while (i < n) {
                    var cr = 1.0; var ci = 0.0
                    for (k in 0 until len / 2) {
                        val a = i + k; val b = a + len / 2
                        val xr = re[b] * cr - im[b] * ci
                        val xi = re[b] * ci + im[b] * cr
                        re[b] = re[a] - xr.toFloat(); im[b] = im[a] - xi.toFloat()
                        re[a] = re[a] + xr.toFloat(); im[a] = im[a] + xi.toFloat()
                        val ncr = cr * wr - ci * wi; ci = cr * wi + ci * wr; cr = ncr
                    }
                    i += len
                }
                len = len shl 1
            }
            // Dividing by n makes an inverse after a forward transform return the input.
            if (inverse) for (i in 0 until n) { re[i] /= n; im[i] /= n }
        }
    }
}
