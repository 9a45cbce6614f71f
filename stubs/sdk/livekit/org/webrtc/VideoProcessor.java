// Stand-in for livekit.org.webrtc.VideoProcessor (LiveKit's WebRTC build): sits between a
// capturer and its source and hands each processed frame to the sink it is given.
package livekit.org.webrtc;

public interface VideoProcessor extends CapturerObserver {
    void setSink(VideoSink sink);
}
