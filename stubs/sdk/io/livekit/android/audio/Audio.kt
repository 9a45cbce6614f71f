// Stand-in for io.livekit.android.audio (LiveKit Android client): the audio handler, the capture
// post-processor interface and the recorded-buffer callbacks.
package io.livekit.android.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import livekit.org.webrtc.audio.JavaAudioDeviceModule

/** Owns audio focus and routing while a room has audio; started on connect, stopped on disconnect. */
interface AudioHandler {
    fun start()
    fun stop()
}

class NoAudioHandler : AudioHandler {
    override fun start() {}
    override fun stop() {}
}

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}

data class AudioProcessorOptions(val capturePostProcessor: AudioProcessorInterface? = null)

/** Hands each recorded buffer to the callback set, if any. */
class AudioBufferCallbackDispatcher : JavaAudioDeviceModule.AudioBufferCallback {
    @Volatile
    private var callback: JavaAudioDeviceModule.AudioBufferCallback? = null

    fun setBufferCallback(callback: JavaAudioDeviceModule.AudioBufferCallback?) {
        this.callback = callback
    }

    override fun onBuffer(
        buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long,
    ): Long = callback?.onBuffer(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs) ?: captureTimeNs
}

/** Adds the 16-bit samples its subclass returns into each recorded buffer, clipped. */
abstract class MixerAudioBufferCallback : JavaAudioDeviceModule.AudioBufferCallback {

    class BufferResponse(val byteBuffer: ByteBuffer?, val timestamp: Long?)

    abstract fun onBufferRequest(
        originalBuffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long,
    ): BufferResponse?

    override fun onBuffer(
        buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long,
    ): Long {
        val response = onBufferRequest(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs)
        val add = response?.byteBuffer?.duplicate()?.order(ByteOrder.nativeOrder()) ?: return captureTimeNs
        val mic = buffer.duplicate().order(ByteOrder.nativeOrder())
        for (i in 0 until minOf(bytesRead, add.remaining()) / 2) {
            val sum = mic.getShort(i * 2) + add.getShort(add.position() + i * 2)
            mic.putShort(i * 2, sum.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort())
        }
        return response.timestamp ?: captureTimeNs
    }
}
