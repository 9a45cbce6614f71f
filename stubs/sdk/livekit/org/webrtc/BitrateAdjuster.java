// Stand-in for livekit.org.webrtc.BitrateAdjuster (LiveKit's WebRTC build, package-private):
// turns the target bitrate and frame rate into what the hardware encoder is told.
package livekit.org.webrtc;

interface BitrateAdjuster {
    void setTargets(int targetBitrateBps, double targetFramerateFps);

    void reportEncodedFrame(int size);

    int getAdjustedBitrateBps();

    double getAdjustedFramerateFps();
}
