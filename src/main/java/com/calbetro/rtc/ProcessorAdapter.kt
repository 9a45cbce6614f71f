package com.calbetro.rtc

import livekit.org.webrtc.JavaI420Buffer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoProcessor
import livekit.org.webrtc.VideoSink

/**
 * Runs an [AppVideoProcessor] inside the LiveKit [VideoProcessor] pipeline.
 *
 * Captured frames arrive via [onFrameCaptured]; they are converted to I420 and their planes are
 * handed to the user processor. The result is wrapped back into an I420 buffer and forwarded to
 * the pipeline sink so it is what gets published.
 */
class ProcessorAdapter(private val processor: AppVideoProcessor) : VideoProcessor {

    /**
     * Volatile because setSink and frame delivery can run on different threads.
     */
    @Volatile private var sink: VideoSink? = null

    override fun setSink(sink: VideoSink?) {
        this.sink = sink
    }

    override fun onCapturerStarted(success: Boolean) = Unit
    override fun onCapturerStopped() = Unit

    override fun onFrameCaptured(frame: VideoFrame) {
        // Without a sink the frame is dropped.
        val target = sink ?: return
        val processed = try {
            process(frame)
        } catch (t: Throwable) {
            null // on any failure pass the original frame through untouched
        }
        if (processed != null) {
            target.onFrame(processed)
            // The sink retains the frame if it keeps it, so this reference is released right after
            // delivery.
            processed.release()
        } else {
            target.onFrame(frame)
        }
    }

    private fun process(frame: VideoFrame): VideoFrame {
        // toI420 yields a new reference that this adapter must release or hand off.
        val i420 = frame.buffer.toI420() ?: error("no I420")
        try {
            val input = AppVideoFrame(
                width = i420.width,
                height = i420.height,
                dataY = i420.dataY, strideY = i420.strideY,
                dataU = i420.dataU, strideU = i420.strideU,
                dataV = i420.dataV, strideV = i420.strideV,
                rotation = frame.rotation,
                timestampNs = frame.timestampNs,
            )

            val out = processor.process(input)
            if (out === input) {
                // Processor returned the frame unchanged — forward the original, release nothing extra.
                return VideoFrame(i420, frame.rotation, frame.timestampNs)
            }

            // The processor produced a new frame. Wrap its planes as an I420 buffer; the source
            // buffer is released when the wrapped one is.
            val wrapped = JavaI420Buffer.wrap(
                out.width, out.height,
                out.dataY, out.strideY,
                out.dataU, out.strideU,
                out.dataV, out.strideV,
                /* releaseCallback = */ Runnable { i420.release() },
            )
            return VideoFrame(wrapped, out.rotation, out.timestampNs)
        } catch (t: Throwable) {
            // Releases the reference on failure; onFrameCaptured then forwards the original frame.
            i420.release()
            throw t
        }
    }
}
