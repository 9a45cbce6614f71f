// Stand-in for livekit.org.webrtc.BaseBitrateAdjuster (LiveKit's WebRTC build): the targets as
// they are.
package livekit.org.webrtc;

class BaseBitrateAdjuster implements BitrateAdjuster {

    protected int targetBitrateBps;
    protected double targetFramerateFps;

    @Override
    public void setTargets(int targetBitrateBps, double targetFramerateFps) {
        this.targetBitrateBps = targetBitrateBps;
        this.targetFramerateFps = targetFramerateFps;
    }

    @Override public void reportEncodedFrame(int size) {}

    @Override public int getAdjustedBitrateBps() { return targetBitrateBps; }

    @Override public double getAdjustedFramerateFps() { return targetFramerateFps; }
}
