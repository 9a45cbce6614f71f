// Stand-in for livekit.org.webrtc.H264Utils (LiveKit's WebRTC build, package-private): compares
// the H.264 profiles named by two sets of SDP parameters.
package livekit.org.webrtc;

import java.util.Map;

class H264Utils {

    private H264Utils() {}

    static boolean isSameH264Profile(Map<String, String> params1, Map<String, String> params2) {
        String a = profile(params1), b = profile(params2);
        return a != null && a.equals(b);
    }

    /** "cb" for Constrained Baseline (0x42 with constraint_set1), else the profile_idc hex. */
    private static String profile(Map<String, String> params) {
        String id = params.get("profile-level-id");
        if (id == null || id.length() != 6) return null;
        int idc = Integer.parseInt(id.substring(0, 2), 16);
        int constraints = Integer.parseInt(id.substring(2, 4), 16);
        if (idc == 0x42 && (constraints & 0x40) != 0) return "cb";
        return id.substring(0, 2).toLowerCase();
    }
}
