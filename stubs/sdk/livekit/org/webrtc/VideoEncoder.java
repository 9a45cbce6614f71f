// Stand-in for livekit.org.webrtc.VideoEncoder (LiveKit's WebRTC build): the Java encoder
// interface with the value types its methods take.
package livekit.org.webrtc;

public interface VideoEncoder {

    /**
     * Lacks the capabilities that WebRTC's Settings carries.
     */
    class Settings {
        public final int numberOfCores;
        public final int width;
        public final int height;
        public final int startBitrate;
        public final int maxFramerate;
        public final int numberOfSimulcastStreams;
        public final boolean automaticResizeOn;

        public Settings(int numberOfCores, int width, int height, int startBitrate, int maxFramerate,
                        int numberOfSimulcastStreams, boolean automaticResizeOn) {
            this.numberOfCores = numberOfCores;
            this.width = width;
            this.height = height;
            this.startBitrate = startBitrate;
            this.maxFramerate = maxFramerate;
            this.numberOfSimulcastStreams = numberOfSimulcastStreams;
            this.automaticResizeOn = automaticResizeOn;
        }
    }

    class EncodeInfo {
        public final EncodedImage.FrameType[] frameTypes;

        public EncodeInfo(EncodedImage.FrameType[] frameTypes) { this.frameTypes = frameTypes; }
    }

    class CodecSpecificInfo {}

    class BitrateAllocation {
        /** Bits per second by spatial then temporal layer. */
        public final int[][] bitratesBbs;

        public BitrateAllocation(int[][] bitratesBbs) { this.bitratesBbs = bitratesBbs; }

        public int getSum() {
            int sum = 0;
            for (int[] spatial : bitratesBbs) for (int b : spatial) sum += b;
            return sum;
        }
    }

    class RateControlParameters {
        public final BitrateAllocation bitrate;
        public final double framerateFps;

        public RateControlParameters(BitrateAllocation bitrate, double framerateFps) {
            this.bitrate = bitrate;
            this.framerateFps = framerateFps;
        }
    }

    /**
     * Has no public constructor or QP thresholds, so OFF is the only value; WebRTC's
     * ScalingSettings can be built with low and high thresholds.
     */
    class ScalingSettings {
        public static final ScalingSettings OFF = new ScalingSettings();
        public final boolean on;

        private ScalingSettings() { on = false; }
    }

    /**
     * Empty here, unlike WebRTC's class, which holds a frame size with minimum and maximum
     * bitrates.
     */
    class ResolutionBitrateLimits {}

    class EncoderInfo {
        public final int requestedResolutionAlignment;
        public final boolean applyAlignmentToAllSimulcastLayers;

        public EncoderInfo(int requestedResolutionAlignment, boolean applyAlignmentToAllSimulcastLayers) {
            this.requestedResolutionAlignment = requestedResolutionAlignment;
            this.applyAlignmentToAllSimulcastLayers = applyAlignmentToAllSimulcastLayers;
        }
    }

    interface Callback {
        void onEncodedFrame(EncodedImage frame, CodecSpecificInfo info);
    }

    /** A Java encoder has no native counterpart. */
    default long createNative(long webrtcEnvRef) { return 0; }

    default boolean isHardwareEncoder() { return true; }

    VideoCodecStatus initEncode(Settings settings, Callback encodeCallback);

    VideoCodecStatus release();

    VideoCodecStatus encode(VideoFrame frame, EncodeInfo info);

    VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate);

    default VideoCodecStatus setRates(RateControlParameters rcParameters) {
        return setRateAllocation(rcParameters.bitrate, (int) Math.ceil(rcParameters.framerateFps));
    }

    ScalingSettings getScalingSettings();

    default ResolutionBitrateLimits[] getResolutionBitrateLimits() { return new ResolutionBitrateLimits[0]; }

    String getImplementationName();

    default EncoderInfo getEncoderInfo() { return new EncoderInfo(1, false); }
}
