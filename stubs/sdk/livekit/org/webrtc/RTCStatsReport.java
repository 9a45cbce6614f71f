// Stand-in for livekit.org.webrtc.RTCStatsReport (LiveKit's WebRTC build): stats keyed by id.
package livekit.org.webrtc;

import java.util.Map;

public class RTCStatsReport {

    private final long timestampUs;
    private final Map<String, RTCStats> stats;

    public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
        this.timestampUs = timestampUs;
        this.stats = stats;
    }

    public long getTimestampUs() { return timestampUs; }

    public Map<String, RTCStats> getStatsMap() { return stats; }
}
