package com.calbetro.rtc

import java.nio.ByteBuffer
import kotlin.math.pow

/**
 * The built-in enhancement stage of the camera processor chain, working on the I420 planes:
 * low-light lift and beauty smoothing / sharpening on the luma plane, warmth on the chroma
 * planes. Options may be changed while frames flow.
 */
class AppVideoFilters(options: AppVideoEnhance) : AppVideoProcessor {

    @Volatile private var options = options

    fun setOptions(options: AppVideoEnhance) { this.options = options }

    fun getOptions(): AppVideoEnhance = options

    override fun process(frame: AppVideoFrame): AppVideoFrame {
        val o = options
        if (o.isNeutral) return frame
        val w = frame.width
        val h = frame.height
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        val y = plane(frame.dataY, frame.strideY, w, h)
        val u = plane(frame.dataU, frame.strideU, cw, ch)
        val v = plane(frame.dataV, frame.strideV, cw, ch)
        if (o.lowLight) for (i in y.indices) y[i] = LIFT[y[i].toInt() and 0xff]
        if (o.beauty > 0f || o.sharpen > 0f) {
            val soft = blur(y, w, h)
            for (i in y.indices) {
                val orig = y[i].toInt() and 0xff
                // Beauty moves each pixel towards its blurred value, sharpen away from it.
                val out = orig + (soft[i] - orig) * (o.beauty - o.sharpen)
                y[i] = out.toInt().coerceIn(0, 255).toByte()
            }
        }
        if (o.warmth != 0f) {
            // Warmer means more red (V) and less blue (U).
            val shift = (o.warmth * 16f).toInt()
            for (i in u.indices) {
                u[i] = ((u[i].toInt() and 0xff) - shift).coerceIn(0, 255).toByte()
                v[i] = ((v[i].toInt() and 0xff) + shift).coerceIn(0, 255).toByte()
            }
        }
        return AppVideoFrame(w, h, direct(y), w, direct(u), cw, direct(v), cw, frame.rotation, frame.timestampNs)
    }

    companion object {
        /** Gamma 0.6 lifts the shadows more than the highlights. */
        private val LIFT = ByteArray(256) { (255.0 * (it / 255.0).pow(0.6)).toInt().toByte() }

        /** Enhancement first, then the app's processor; null when neither is set. */
        fun chain(filters: AppVideoFilters?, processor: AppVideoProcessor?): AppVideoProcessor? = when {
            filters == null -> processor
            processor == null -> filters
            else -> AppVideoProcessor { frame -> processor.process(filters.process(frame)) }
        }

        /** Copies a plane without its row padding. */
        private fun plane(data: ByteBuffer, stride: Int, w: Int, h: Int): ByteArray {
            val out = ByteArray(w * h)
            for (row in 0 until h) for (col in 0 until w) out[row * w + col] = data.get(row * stride + col)
            return out
        }

        /** 3x3 box blur, edges clamped. */
        private fun blur(p: ByteArray, w: Int, h: Int): FloatArray {
            val out = FloatArray(p.size)
            for (row in 0 until h) for (col in 0 until w) {
                var sum = 0
                for (dy in -1..1) for (dx in -1..1) {
                    val r = (row + dy).coerceIn(0, h - 1)
                    val c = (col + dx).coerceIn(0, w - 1)
                    sum += p[r * w + c].toInt() and 0xff
                }
                out[row * w + col] = sum / 9f
            }
            return out
        }

        private fun direct(p: ByteArray): ByteBuffer = ByteBuffer.allocateDirect(p.size).put(p).also { it.rewind() }
    }
}
