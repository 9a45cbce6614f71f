package livekit.org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import java.util.Map;

/**
 * The hardware encoder for codec-2 H.264 encoders: the stock encoder with an output format tuned
 * for them. With {@code h264Tweaks} it asks for constant bitrate, Constrained Baseline at level
 * 3.1, no B-frames, realtime priority, one-frame latency and SPS/PPS in front of every sync frame,
 * the same format the encoder self-test proves.
 */
class CalbeTroHardwareVideoEncoder extends HardwareVideoEncoder {

    private final boolean h264Tweaks;

    CalbeTroHardwareVideoEncoder(MediaCodecWrapperFactoryImpl factory, String codecName,
                                 VideoCodecMimeType codecType, Integer surfaceColorFormat, Integer yuvColorFormat,
                                 Map<String, String> params, int keyFrameIntervalSec, int forceKeyFrameIntervalMs,
                                 BitrateAdjuster bitrateAdjuster, EglBase14.Context sharedContext, boolean h264Tweaks) {
        super(factory, codecName, codecType, surfaceColorFormat, yuvColorFormat, params, keyFrameIntervalSec,
                forceKeyFrameIntervalMs, bitrateAdjuster, sharedContext);
        this.h264Tweaks = h264Tweaks;
    }

    @Override
    protected MediaFormat format(int width, int height, int colorFormat) {
        MediaFormat f = super.format(width, height, colorFormat);
        if (!h264Tweaks || codecType != VideoCodecMimeType.H264) return f;
        f.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        f.setInteger(MediaFormat.KEY_PROFILE, Build.VERSION.SDK_INT >= 27
                ? MediaCodecInfo.CodecProfileLevel.AVCProfileConstrainedBaseline
                : MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
        f.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);
        f.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0);
        f.setInteger(MediaFormat.KEY_PRIORITY, 0);
        if (Build.VERSION.SDK_INT >= 30) f.setInteger(MediaFormat.KEY_LATENCY, 1);
        if (Build.VERSION.SDK_INT >= 29) f.setInteger(MediaFormat.KEY_PREPEND_HEADER_TO_SYNC_FRAMES, 1);
        return f;
    }
}
