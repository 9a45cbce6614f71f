/*
 * Wraps a WebRTC video encoder so that every encoded frame passes through an H264StreamFixer
 * before reaching WebRTC's callback. initEncode builds a new fixer and wraps the caller's callback
 * in FixingCallback. All other encoder calls go to the inner encoder unchanged. FixingCallback
 * copies each frame's bytes and lets the fixer rewrite them. It then forwards either the original
 * image or a rebuilt one.
 */
package com.calbetro.rtc

import java.nio.ByteBuffer
import livekit.org.webrtc.EncodedImage
import livekit.org.webrtc.VideoCodecStatus
import livekit.org.webrtc.VideoEncoder
import livekit.org.webrtc.VideoEncoder.BitrateAllocation
import livekit.org.webrtc.VideoEncoder.Callback
import livekit.org.webrtc.VideoEncoder.CodecSpecificInfo
import livekit.org.webrtc.VideoEncoder.EncodeInfo
import livekit.org.webrtc.VideoEncoder.EncoderInfo
import livekit.org.webrtc.VideoEncoder.RateControlParameters
import livekit.org.webrtc.VideoEncoder.ResolutionBitrateLimits
import livekit.org.webrtc.VideoEncoder.ScalingSettings
import livekit.org.webrtc.VideoEncoder.Settings
import livekit.org.webrtc.VideoFrame

/**
 * Wraps the real encoder and passes its output through [H264StreamFixer] on the way out.
 * Frames the fixer reports as key frames are marked as such, and [onBadProfile] is called once
 * when the stream's profile-level-id is not Constrained Baseline.
 */
internal class H264FixingEncoder(
    private val inner: VideoEncoder,
    private val onBadProfile: (profileLevelId: String) -> Unit,
) : VideoEncoder {

    override fun initEncode(settings: Settings, callback: Callback): VideoCodecStatus {
        // Local to this initEncode call, so a re-initialised encoder can report a bad profile
        // again. The fixer callback sets it on the first profile that is not Constrained Baseline.
        var reported = false
        // The lambda logs every stream info the fixer reports, but calls onBadProfile only once
        // per initialisation.
        val fixer = H264StreamFixer { info ->
            AppEngine.debug(
                "h264 stream: encoder=${inner.implementationName} " +
                        "profile-level-id=${info.profileLevelId}",
            )
            if (!info.isConstrainedBaseline() && !reported) {
                reported = true
                onBadProfile(info.profileLevelId)
            }
        }
        // The inner encoder delivers its output to the wrapper callback instead of directly to
        // WebRTC.
        return inner.initEncode(settings, FixingCallback(callback, fixer))
    }

    override fun release(): VideoCodecStatus = inner.release()

    override fun encode(frame: VideoFrame, info: EncodeInfo): VideoCodecStatus =
        inner.encode(frame, info)

    override fun setRateAllocation(allocation: BitrateAllocation, framerate: Int): VideoCodecStatus =
        inner.setRateAllocation(allocation, framerate)

    override fun setRates(rcParameters: RateControlParameters): VideoCodecStatus =
        inner.setRates(rcParameters)

    override fun getScalingSettings(): ScalingSettings = inner.scalingSettings
    override fun getResolutionBitrateLimits(): Array<ResolutionBitrateLimits> =
        inner.resolutionBitrateLimits
    override fun getImplementationName(): String = inner.implementationName
    override fun getEncoderInfo(): EncoderInfo = inner.encoderInfo
    override fun isHardwareEncoder(): Boolean = inner.isHardwareEncoder

    private class FixingCallback(
        private val out: Callback,
        private val fixer: H264StreamFixer,
    ) : Callback {

        override fun onEncodedFrame(image: EncodedImage, info: CodecSpecificInfo) {
            // A duplicate shares content but has its own position, so reading the bytes leaves the
            // image's buffer untouched for the pass-through case.
            val src = image.buffer.duplicate()
            val bytes = ByteArray(src.remaining())
            src.get(bytes)

            val r = fixer.process(bytes)
            // The fixer can only promote a frame to a key frame; a non-key result keeps the
            // encoder's original frame type.
            val wantType = if (r.isKeyFrame) EncodedImage.FrameType.VideoFrameKey else image.frameType
            // When neither the bytes nor the frame type change, the original image is forwarded
            // without a copy.
            if (!r.changed && wantType == image.frameType) {
                out.onEncodedFrame(image, info)
                return
            }

            // The rewind resets the position to 0 after the put, so the full contents are readable
            // from the start.
            val buf = ByteBuffer.allocateDirect(r.bytes.size).put(r.bytes).also { it.rewind() }
            // Dimensions, capture time, rotation and QP are copied from the original image, and no
            // release callback is passed for the new buffer.
            val rebuilt = EncodedImage.builder()
                .setBuffer(buf, null)
                .setEncodedWidth(image.encodedWidth)
                .setEncodedHeight(image.encodedHeight)
                .setCaptureTimeNs(image.captureTimeNs)
                .setFrameType(wantType)
                .setRotation(image.rotation)
                .setQp(image.qp)
                .createEncodedImage()
            out.onEncodedFrame(rebuilt, info)
        }
    }
}
