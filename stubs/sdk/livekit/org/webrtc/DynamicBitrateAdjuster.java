// Stand-in for livekit.org.webrtc.DynamicBitrateAdjuster (LiveKit's WebRTC build): for encoders
// that over- or undershoot, the bitrate asked for is moved against the measured deviation,
// within half to twice the target.
package livekit.org.webrtc;

class DynamicBitrateAdjuster extends BaseBitrateAdjuster {

    /** Encoded bits above (positive) or below the target so far, decaying with each frame. */
    private double deviationBits;

    @Override
    public void reportEncodedFrame(int size) {
        if (targetFramerateFps <= 0) return;
        double expected = targetBitrateBps / targetFramerateFps;
        deviationBits = deviationBits * 0.9 + (size * 8 - expected);
    }

    @Override
    public int getAdjustedBitrateBps() {
        double adjusted = targetBitrateBps - deviationBits * Math.max(targetFramerateFps, 1) / 10;
        return (int) Math.max(targetBitrateBps / 2.0, Math.min(targetBitrateBps * 2.0, adjusted));
    }
}
