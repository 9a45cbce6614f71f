// Stand-in for livekit.org.webrtc.VideoCodecInfo (LiveKit's WebRTC build): an SDP codec name
// with its format parameters.
package livekit.org.webrtc;

import java.util.List;
import java.util.Map;

public class VideoCodecInfo {

    public final String name;
    public final Map<String, String> params;
    public final List<String> scalabilityModes;

    public VideoCodecInfo(String name, Map<String, String> params, List<String> scalabilityModes) {
        this.name = name;
        this.params = params;
        this.scalabilityModes = scalabilityModes;
    }

    @Override
    public String toString() { return name + params; }
}
