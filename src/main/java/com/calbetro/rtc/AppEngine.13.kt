package com.calbetro.rtc

import io.livekit.android.room.track.VideoTrack
import java.util.concurrent.atomic.AtomicBoolean
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

// This file is an excerpt of the AppEngine class. It holds the event handler
// field, the companion's resolved video settings type, and the first remote
// video frame sink. Members used here but declared in other parts:
//   private fun onMain(block: () -> Unit)
//   private fun elapsedSinceJoin(): Long
class AppEngine(val eventHandler: AppEventHandler? = null) {
    companion object {
        /** Video publishing settings resolved for the current mode. */
        data class ResolvedVideo(
            val mode: AppVideoMode,
            val height: Int,
            val fps: Int,
            val maxBitrate: Int,
            val simulcast: Boolean,
            val degradation: AppVideoDegradation,
        )
    }

    // MARK: - First remote video frame

    /** Catches the first frame of one remote track and reports its uid with the time since join. */
    private inner class FirstFrameSink(private val uid: String, private val track: VideoTrack) : VideoSink {
        private val done = AtomicBoolean(false)

        fun start() {
            // If attaching fails, this track never reports a first frame.
            try {
                track.addRenderer(this)
            } catch (ignored: Throwable) {
            }
        }

        override fun onFrame(frame: VideoFrame) {
            // Frames keep arriving, possibly on several threads, so only the call that flips done
            // reports; later frames return here until the sink is detached.
            if (!done.compareAndSet(false, true)) return
            // The time is read before detaching and dispatching, so it reflects frame arrival
            // rather than main-thread delay.
            val ms = elapsedSinceJoin()
            // Detach on a background thread.
            Thread {
                try {
                    track.removeRenderer(this@FirstFrameSink)
                } catch (ignored: Throwable) {
                }
            }.start()
            // Both callbacks run on the main thread with the same uid and elapsed time.
            onMain {
                eventHandler?.onFirstRemoteVideoFrame(uid, ms)
                eventHandler?.onConnectionStage(AppConnectionStage.FIRST_REMOTE_VIDEO_FRAME, uid, ms)
            }
        }
    }

}
