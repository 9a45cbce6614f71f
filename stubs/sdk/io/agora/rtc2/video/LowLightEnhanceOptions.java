// Stand-in for io.agora.rtc2.video.LowLightEnhanceOptions (Agora RTC 4.x).
package io.agora.rtc2.video;

public class LowLightEnhanceOptions {
    public int lowlightEnhanceMode;
    public int lowlightEnhanceLevel;

    public LowLightEnhanceOptions(int mode, int level) {
        lowlightEnhanceMode = mode;
        lowlightEnhanceLevel = level;
    }
}
