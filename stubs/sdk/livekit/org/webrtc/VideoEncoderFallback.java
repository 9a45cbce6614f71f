// Stand-in for livekit.org.webrtc.VideoEncoderFallback (LiveKit's WebRTC build): the primary
// encoder until it asks for software, then the fallback encoder with the same settings.
package livekit.org.webrtc;

/**
 * Switches encoders in Java. WebRTC's VideoEncoderFallback wraps a native encoder, and its Java
 * initEncode and encode throw UnsupportedOperationException.
 */
public class VideoEncoderFallback implements VideoEncoder {

    private final VideoEncoder fallback;
    private final VideoEncoder primary;
    private VideoEncoder current;
    private Settings settings;
    private Callback callback;

    public VideoEncoderFallback(VideoEncoder fallback, VideoEncoder primary) {
        this.fallback = fallback;
        this.primary = primary;
        this.current = primary;
    }

    @Override
    public VideoCodecStatus initEncode(Settings settings, Callback callback) {
        this.settings = settings;
        this.callback = callback;
        current = primary;
        VideoCodecStatus status = primary.initEncode(settings, callback);
        return status == VideoCodecStatus.OK ? status : switchToFallback();
    }

    private VideoCodecStatus switchToFallback() {
        current.release();
        current = fallback;
        return fallback.initEncode(settings, callback);
    }

    @Override
    public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
        VideoCodecStatus status = current.encode(frame, info);
        if (status != VideoCodecStatus.FALLBACK_SOFTWARE || current == fallback) return status;
        status = switchToFallback();
        return status == VideoCodecStatus.OK ? fallback.encode(frame, info) : status;
    }

    @Override public VideoCodecStatus release() { return current.release(); }

    @Override
    public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
        return current.setRateAllocation(allocation, framerate);
    }

    @Override public ScalingSettings getScalingSettings() { return current.getScalingSettings(); }

    @Override public String getImplementationName() { return current.getImplementationName(); }

    /**
     * Reports the current encoder, so this gives false after a switch to software; WebRTC's class
     * reports the primary.
     */
    @Override public boolean isHardwareEncoder() { return current.isHardwareEncoder(); }
}
