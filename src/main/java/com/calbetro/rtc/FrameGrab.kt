/*
 * Captures one frame from a LiveKit video track and hands it to a callback as an upright,
 * downscaled Bitmap. start registers the object as a sink on the track. The first delivered frame
 * wins an atomic flag and is converted from I420 to NV21, then to JPEG, then to a Bitmap. The
 * result goes to onFrame, or null if any step fails. Later frames are ignored, and the sink is
 * unregistered on a separate thread.
 */
package com.calbetro.rtc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import io.livekit.android.room.track.VideoTrack
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

/**
 * Grabs a single frame off a track as a [Bitmap], downscaled to fit [maxEdge]. Removes itself
 * after grabbing one frame.
 */
internal class FrameGrab(
    private val track: VideoTrack,
    private val maxEdge: Int,
    private val onFrame: (Bitmap?) -> Unit,
) : VideoSink {

    /**
     * Set by whichever delivery wins the compare-and-set, so only one frame is converted and
     * onFrame is invoked at most once per instance.
     */
    private val done = AtomicBoolean(false)

    fun start() { track.addRenderer(this) }

    override fun onFrame(frame: VideoFrame) {
        if (!done.compareAndSet(false, true)) return
        // Any exception during conversion becomes a null bitmap, so the callback still runs.
        val bmp = try { toBitmap(frame) } catch (_: Throwable) { null }
        // Remove the renderer off the WebRTC delivery thread.
        Thread { try { track.removeRenderer(this) } catch (_: Throwable) {} }.start()
        // The callback runs on the thread that delivered the frame, possibly before the renderer
        // has actually been removed.
        onFrame(bmp)
    }

    private fun toBitmap(frame: VideoFrame): Bitmap? {
        // The I420 copy must be released, and the finally block does so on every exit path,
        // including the null returns below.
        val i420 = frame.buffer.toI420() ?: return null
        try {
            val w = i420.width; val h = i420.height
            // NV21 holds a full-size Y plane followed by interleaved chroma at half that size; for
            // example, 640x480 needs 307200 + 153600 = 460800 bytes.
            val nv21 = ByteArray(w * h * 3 / 2)

            val yPlane = i420.dataY;  val yStride = i420.strideY
            val uPlane = i420.dataU;  val uStride = i420.strideU
            val vPlane = i420.dataV;  val vStride = i420.strideV

            var o = 0
            // Y plane (respect row stride).
            for (row in 0 until h) {
                // Rows can be padded beyond the width, so each row is located by stride and only w
                // bytes are copied.
                yPlane.position(row * yStride)
                yPlane.get(nv21, o, w)
                o += w
            }
            // Interleave V then U for NV21.
            val cw = (w + 1) / 2; val ch = (h + 1) / 2
            for (row in 0 until ch) {
                for (col in 0 until cw) {
                    // Absolute gets read chroma by stride without moving the buffer positions.
                    nv21[o++] = vPlane.get(row * vStride + col)
                    nv21[o++] = uPlane.get(row * uStride + col)
                }
            }

            val yuv = YuvImage(nv21, ImageFormat.NV21, w, h, null)
            val ba = ByteArrayOutputStream()
            yuv.compressToJpeg(Rect(0, 0, w, h), 85, ba)
            val jpgBytes = ba.toByteArray()

            // Decode with a downscale so a 1080p frame doesn't become a giant bitmap.
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.size, bounds)
            var sample = 1
            // Doubles the power-of-two sample size while halving again still leaves the long edge
            // at or above maxEdge. For 1920x1080 and maxEdge 480, the checks at 960 and 480 pass
            // and the one at 240 fails, so sample is 4 and the bitmap is about 480x270. A maxEdge
            // of 0 or less leaves sample at 1.
            while (maxEdge > 0 && max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxEdge) sample *= 2
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            var bmp: Bitmap = BitmapFactory.decodeByteArray(jpgBytes, 0, jpgBytes.size, opts) ?: return null

            // Apply rotation so the image is upright.
            if (frame.rotation != 0) {
                val m = Matrix().apply { postRotate(frame.rotation.toFloat()) }
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
            }
            return bmp
        } finally {
            i420.release()
        }
    }
}
