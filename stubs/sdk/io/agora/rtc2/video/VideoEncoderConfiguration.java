// Stand-in for io.agora.rtc2.video.VideoEncoderConfiguration (Agora RTC 4.x).
package io.agora.rtc2.video;

public class VideoEncoderConfiguration {

    public static class VideoDimensions {
        public int width;
        public int height;

        public VideoDimensions(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public static final VideoDimensions VD_480x360 = new VideoDimensions(480, 360);
    public static final VideoDimensions VD_640x360 = new VideoDimensions(640, 360);
    public static final VideoDimensions VD_960x540 = new VideoDimensions(960, 540);
    public static final VideoDimensions VD_1280x720 = new VideoDimensions(1280, 720);

    /**
     * Agora's enum also has 1, 7, 24 and 60 fps; only three rates are offered here.
     */
    public enum FRAME_RATE {
        FRAME_RATE_FPS_10(10), FRAME_RATE_FPS_15(15), FRAME_RATE_FPS_30(30);

        private final int value;

        FRAME_RATE(int value) { this.value = value; }

        public int getValue() { return value; }
    }

    /**
     * Only the adaptive mode exists here; Agora's enum also has fixed landscape and fixed
     * portrait.
     */
    public enum ORIENTATION_MODE { ORIENTATION_MODE_ADAPTIVE }

    public enum DEGRADATION_PREFERENCE { MAINTAIN_QUALITY, MAINTAIN_BALANCED }

    public enum COMPRESSION_PREFERENCE { PREFER_LOW_LATENCY, PREFER_QUALITY }

    public static class AdvanceOptions {
        public COMPRESSION_PREFERENCE compressionPreference = COMPRESSION_PREFERENCE.PREFER_LOW_LATENCY;
    }

    public VideoDimensions dimensions;
    public int frameRate;
    /** Kbps; 0 lets the engine choose. */
    public int bitrate;
    public ORIENTATION_MODE orientationMode;
    public DEGRADATION_PREFERENCE degradationPrefer = DEGRADATION_PREFERENCE.MAINTAIN_QUALITY;
    public AdvanceOptions advanceOptions = new AdvanceOptions();

    public VideoEncoderConfiguration(VideoDimensions dimensions, FRAME_RATE frameRate, int bitrate,
                                     ORIENTATION_MODE orientationMode) {
        this.dimensions = dimensions;
        this.frameRate = frameRate.getValue();
        this.bitrate = bitrate;
        this.orientationMode = orientationMode;
    }
}
