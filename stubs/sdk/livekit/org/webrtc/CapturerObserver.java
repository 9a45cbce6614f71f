// Stand-in for livekit.org.webrtc.CapturerObserver (LiveKit's WebRTC build).
package livekit.org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
