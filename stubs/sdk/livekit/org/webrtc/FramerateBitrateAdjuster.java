// Stand-in for livekit.org.webrtc.FramerateBitrateAdjuster (LiveKit's WebRTC build): for encoders
// that budget bits per frame at a fixed 30 fps, the bitrate is scaled to the real frame rate.
package livekit.org.webrtc;

class FramerateBitrateAdjuster extends BaseBitrateAdjuster {

    private static final double ENCODER_FPS = 30;

    @Override
    public void setTargets(int targetBitrateBps, double targetFramerateFps) {
        this.targetFramerateFps = ENCODER_FPS;
        this.targetBitrateBps = targetFramerateFps <= 0 ? targetBitrateBps
                : (int) (targetBitrateBps * ENCODER_FPS / targetFramerateFps);
    }
}
