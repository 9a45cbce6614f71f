// Stand-in for livekit.org.webrtc.VideoSink (LiveKit's WebRTC build).
package livekit.org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
