// Stand-in for livekit.org.webrtc.SoftwareVideoEncoderFactory (LiveKit's WebRTC build): the
// bundled software codecs VP8, VP9 and AV1. The encoders it makes take the settings and frames
// but produce no bitstream, as there is no codec library on this JVM.
package livekit.org.webrtc;

import java.util.Collections;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {

    private static final String[] NAMES = {"VP8", "VP9", "AV1"};

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        VideoCodecInfo[] out = new VideoCodecInfo[NAMES.length];
        for (int i = 0; i < NAMES.length; i++) {
            // Each codec is listed with no parameters or scalability modes, whereas WebRTC's
            // factory takes its list from the native library.
            out[i] = new VideoCodecInfo(NAMES[i], Collections.emptyMap(), Collections.emptyList());
        }
        return out;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        for (String n : NAMES) if (n.equalsIgnoreCase(info.name)) return new SoftwareEncoder(n);
        return null;
    }

    private static final class SoftwareEncoder implements VideoEncoder {
        private final String name;
        private Settings settings;

        SoftwareEncoder(String name) { this.name = name; }

        @Override public VideoCodecStatus initEncode(Settings settings, Callback callback) {
            this.settings = settings;
            return VideoCodecStatus.OK;
        }

        @Override public VideoCodecStatus release() {
            settings = null;
            return VideoCodecStatus.OK;
        }

        @Override public VideoCodecStatus encode(VideoFrame frame, EncodeInfo info) {
            return settings == null ? VideoCodecStatus.UNINITIALIZED : VideoCodecStatus.NO_OUTPUT;
        }

        /**
         * Rate changes are accepted and ignored here.
         */
        @Override public VideoCodecStatus setRateAllocation(BitrateAllocation allocation, int framerate) {
            return VideoCodecStatus.OK;
        }

        @Override public ScalingSettings getScalingSettings() { return ScalingSettings.OFF; }

        @Override public String getImplementationName() { return "libvpx/" + name; }

        @Override public boolean isHardwareEncoder() { return false; }
    }
}
