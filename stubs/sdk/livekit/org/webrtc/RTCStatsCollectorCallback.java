// Stand-in for livekit.org.webrtc.RTCStatsCollectorCallback (LiveKit's WebRTC build).
package livekit.org.webrtc;

public interface RTCStatsCollectorCallback {
    void onStatsDelivered(RTCStatsReport report);
}
