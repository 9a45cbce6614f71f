// Stand-in for livekit.org.webrtc.MediaCodecUtils (LiveKit's WebRTC build, package-private):
// codec classification, colour-format choice and the SDP properties of each codec.
package livekit.org.webrtc;

import android.media.MediaCodecInfo;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

class MediaCodecUtils {

    static final int[] TEXTURE_COLOR_FORMATS = {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface};

    static final int[] ENCODER_COLOR_FORMATS = {
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
    };

    private static final String[] SOFTWARE_PREFIXES = {"OMX.google.", "OMX.SEC.", "c2.android."};

    private MediaCodecUtils() {}

    static boolean isSoftwareOnly(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isSoftwareOnly();
        for (String p : SOFTWARE_PREFIXES) if (info.getName().startsWith(p)) return true;
        return false;
    }

    static boolean isHardwareAccelerated(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return info.isHardwareAccelerated();
        return !isSoftwareOnly(info);
    }

    /** The first of [supported] the codec offers, or null. */
    static Integer selectColorFormat(int[] supported, MediaCodecInfo.CodecCapabilities caps) {
        for (int want : supported) for (int have : caps.colorFormats) if (want == have) return want;
        return null;
    }

    /** H.264 carries its profile (High or Constrained Baseline, level 3.1) and packetization mode. */
    static Map<String, String> getCodecProperties(VideoCodecMimeType type, boolean highProfile) {
        Map<String, String> p = new HashMap<>();
        if (type == VideoCodecMimeType.H264) {
            p.put("level-asymmetry-allowed", "1");
            p.put("packetization-mode", "1");
            p.put("profile-level-id", highProfile ? "640c1f" : "42e01f");
        }
        return p;
    }
}
