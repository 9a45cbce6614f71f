// Stand-in for io.livekit.android.renderer.TextureViewRenderer (LiveKit Android client): the view
// a video track renders into. Once initialised by the room, each frame it gets goes to its frame
// listeners as a bitmap of the frame's size times the listener's scale.
package io.livekit.android.renderer

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.TextureView
import java.util.concurrent.CopyOnWriteArrayList
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.EglRenderer
import livekit.org.webrtc.VideoFrame
import livekit.org.webrtc.VideoSink

class TextureViewRenderer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    TextureView(context, attrs), VideoSink {

    @Volatile
    private var eglContext: EglBase.Context? = null
    private var mirror = false
    private val frameListeners = CopyOnWriteArrayList<Pair<EglRenderer.FrameListener, Float>>()

    fun init(sharedContext: EglBase.Context?) {
        eglContext = sharedContext
    }

    fun setMirror(mirror: Boolean) {
        this.mirror = mirror
        scaleX = if (mirror) -1f else 1f
    }

    fun addFrameListener(listener: EglRenderer.FrameListener, scale: Float) {
        frameListeners.add(listener to scale)
    }

    fun removeFrameListener(listener: EglRenderer.FrameListener) {
        frameListeners.removeAll { it.first === listener }
    }

    fun release() {
        eglContext = null
        frameListeners.clear()
    }

    override fun onFrame(frame: VideoFrame) {
        if (eglContext == null) return
        for ((listener, scale) in frameListeners) {
            val w = (frame.buffer.width * scale).toInt()
            val h = (frame.buffer.height * scale).toInt()
            listener.onFrame(if (w > 0 && h > 0) Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888) else null)
        }
    }
}
