// Stand-in for livekit.org.webrtc.HardwareVideoEncoder (LiveKit's WebRTC build, package-private):
// a MediaCodec encoder. Frames go in as YUV byte buffers (the Surface path needs GL, which a JVM
// lacks); without a YUV colour format, or when the codec cannot be opened, it asks for software.
package livekit.org.webrtc;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Bundle;

import java.nio.ByteBuffer;
import java.util.Map;

class HardwareVideoEncoder implements VideoEncoder {

    private final MediaCodecWrapperFactoryImpl factory;
    protected final String codecName;
    protected final VideoCodecMimeType codecType;
    protected final Integer yuvColorFormat;
    protected final Map<String, String> params;
    protected final int keyFrameIntervalSec;
    private final long forcedKeyFrameNs;
    private final BitrateAdjuster bitrateAdjuster;

    private MediaCodec codec;
    private Callback callback;
    private int width, height;
    private long lastKeyFrameNs = -1;
    /** SPS/PPS from the codec-config output, put in front of each key frame. */
    private byte[] configData = new byte[0];

    /**
     * The surface colour format and shared context are ignored in this stub, so texture frames
     * also go through toI420, unlike WebRTC's encoder, which can feed them to a Surface.
     */
    HardwareVideoEncoder(MediaCodecWrapperFactoryImpl factory, String codecName, VideoCodecMimeType codecType,
                         Integer surfaceColorFormat, Integer yuvColorFormat, Map<String, String> params,
                         int keyFrameIntervalSec, int forceKeyFrameIntervalMs, BitrateAdjuster bitrateAdjuster,
                         EglBase14.Context sharedContext) {
        this.factory = factory;
        this.codecName = codecName;
        this.codecType = codecType;
        this.yuvColorFormat = yuvColorFormat;
        this.params = params;
        this.keyFrameIntervalSec = keyFrameIntervalSec;
        this.forcedKeyFrameNs = forceKeyFrameIntervalMs * 1_000_000L;
        this.bitrateAdjuster = bitrateAdjuster;
    }

    @Override
    public VideoCodecStatus initEncode(Settings settings, Callback callback) {
        this.callback = callback;
        width = settings.width;
        height = settings.height;
        if (settings.startBitrate != 0 && settings.maxFramerate != 0) {
            bitrateAdjuster.setTargets(settings.startBitrate * 1000, settings.maxFramerate);
        }
        if (yuvColorFormat == null) return VideoCodecStatus.FALLBACK_SOFTWARE;
        try {
            codec = factory.createByCodecName(codecName);
            codec.configure(format(width, height, yuvColorFormat), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            release();
            return VideoCodecStatus.FALLBACK_SOFTWARE;
        }
        return VideoCodecStatus.OK;
    }

    /** The output format the codec is configured with. */
    protected MediaFormat format(int width, int height, int colorFormat) {
        MediaFormat f = MediaFormat.createVideoFormat(codecType.mimeType(), width, height);
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrateAdjuster.getAdjustedBitrateBps());
        f.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR);
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        f.setFloat(MediaFormat.KEY_FRAME_RATE, (float) bitrateAdjuster.getAdjustedFramerateFps());
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameIntervalSec);
        String profile = params.get("profile-level-id");
        if (codecType == VideoCodecMimeType.H264 && profile != null && profile.startsWith("64")) {
            f.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh);
            f.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        }
        return f;
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
        if (codec == null) return VideoCodecStatus.UNINITIALIZED;
        // A frame whose size differs from the one set in initEncode is fed as it is here, unlike
        // WebRTC's encoder, which resets the codec for the new size.
        long ts = frame.getTimestampNs();
        boolean wantKey = lastKeyFrameNs < 0 || (forcedKeyFrameNs > 0 && ts - lastKeyFrameNs >= forcedKeyFrameNs);
        for (EncodedImage.FrameType t : info.frameTypes) wantKey |= t == EncodedImage.FrameType.VideoFrameKey;
        if (wantKey) {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(b);
            lastKeyFrameNs = ts;
        }
        int index = codec.dequeueInputBuffer(0);
        // No free input buffer: the frame is dropped.
        if (index < 0) return VideoCodecStatus.NO_OUTPUT;
        ByteBuffer in = codec.getInputBuffer(index);
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            in.clear();
            fill(in, i420);
        } finally {
            i420.release();
        }
        codec.queueInputBuffer(index, 0, in.position(), ts / 1000, 0);
        // Output is drained inline on the encoding thread, taking only what the codec has ready at
        // that moment, unlike WebRTC's encoder, which drains on its own output thread.
        drain(frame);
        return VideoCodecStatus.OK;
    }

    /** Planar formats take Y, U, V; semi-planar ones Y then interleaved U/V. */
    private void fill(ByteBuffer in, VideoFrame.I420Buffer b) {
        int w = b.getWidth(), h = b.getHeight(), cw = (w + 1) / 2, ch = (h + 1) / 2;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) in.put(b.getDataY().get(y * b.getStrideY() + x));
        boolean planar = yuvColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        if (planar) {
            for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) in.put(b.getDataU().get(y * b.getStrideU() + x));
            for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) in.put(b.getDataV().get(y * b.getStrideV() + x));
        } else {
            for (int y = 0; y < ch; y++) for (int x = 0; x < cw; x++) {
                in.put(b.getDataU().get(y * b.getStrideU() + x));
                in.put(b.getDataV().get(y * b.getStrideV() + x));
            }
        }
    }

    private void drain(VideoFrame frame) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            ByteBuffer out = codec.getOutputBuffer(index);
            out.position(info.offset).limit(info.offset + info.size);
            if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                configData = new byte[info.size];
                out.get(configData);
            } else {
                boolean key = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                ByteBuffer data = ByteBuffer.allocateDirect((key ? configData.length : 0) + info.size);
                if (key) data.put(configData);
                data.put(out).rewind();
                bitrateAdjuster.reportEncodedFrame(info.size);
                callback.onEncodedFrame(EncodedImage.builder()
                        .setBuffer(data, null)
                        .setEncodedWidth(width)
                        .setEncodedHeight(height)
                        .setCaptureTimeNs(info.presentationTimeUs * 1000)
                        .setFrameType(key ? EncodedImage.FrameType.VideoFrameKey : EncodedImage.FrameType.VideoFrameDelta)
                        .setRotation(frame.getRotation())
                        .createEncodedImage(), new CodecSpecificInfo());
            }
            codec.releaseOutputBuffer(index, false);
        }
    }

    @Override
    public VideoCodecStatus release() {
        if (codec != null) {
            try { codec.stop(); } catch (Exception ignored) {}
            codec.release();
            codec = null;
        }
        return VideoCodecStatus.OK;
    }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        bitrateAdjuster.setTargets(allocation.getSum(), framerate);
        if (codec != null) {
            Bundle b = new Bundle();
            b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrateAdjuster.getAdjustedBitrateBps());
            codec.setParameters(b);
        }
        return VideoCodecStatus.OK;
    }

    /**
     * Always OFF in this stub, so no quality-based resizing; WebRTC's encoder returns QP
     * thresholds for VP8 and H.264 when automatic resize is on.
     */
    @Override public ScalingSettings getScalingSettings() { return ScalingSettings.OFF; }

    @Override public String getImplementationName() { return codecName; }

    @Override public boolean isHardwareEncoder() { return true; }
}
