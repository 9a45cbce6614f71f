// Stand-in for io.agora.rtc2.video.CameraCapturerConfiguration (Agora RTC 4.x).
package io.agora.rtc2.video;

public class CameraCapturerConfiguration {

    public static class CaptureFormat {
        public int width, height, fps;

        public CaptureFormat(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    public CaptureFormat captureFormat;
    /**
     * Left false here, while the Agora class defaults it to true.
     */
    public boolean followEncodeDimensionRatio;

    public CameraCapturerConfiguration(CaptureFormat captureFormat) { this.captureFormat = captureFormat; }
}
