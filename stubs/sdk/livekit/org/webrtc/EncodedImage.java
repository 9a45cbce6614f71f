// Stand-in for livekit.org.webrtc.EncodedImage (LiveKit's WebRTC build): one encoded frame.
package livekit.org.webrtc;

import java.nio.ByteBuffer;

public class EncodedImage {

    public enum FrameType { EmptyFrame, VideoFrameKey, VideoFrameDelta }

    public final ByteBuffer buffer;
    public final int encodedWidth;
    public final int encodedHeight;
    public final long captureTimeNs;
    public final FrameType frameType;
    public final int rotation;
    public final Integer qp;
    private final Runnable releaseCallback;

    private EncodedImage(ByteBuffer buffer, Runnable releaseCallback, int encodedWidth, int encodedHeight,
                         long captureTimeNs, FrameType frameType, int rotation, Integer qp) {
        this.buffer = buffer;
        this.releaseCallback = releaseCallback;
        this.encodedWidth = encodedWidth;
        this.encodedHeight = encodedHeight;
        this.captureTimeNs = captureTimeNs;
        this.frameType = frameType;
        this.rotation = rotation;
        this.qp = qp;
    }

    /**
     * Here the callback runs on every call, unlike WebRTC's EncodedImage, which counts references
     * and runs it once, when the count drops to zero.
     */
    public void release() {
        if (releaseCallback != null) releaseCallback.run();
    }

    public static Builder builder() { return new Builder(); }

    public static class Builder {
        private ByteBuffer buffer;
        private Runnable releaseCallback;
        private int encodedWidth, encodedHeight, rotation;
        private long captureTimeNs;
        private FrameType frameType;
        private Integer qp;

        public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) {
            this.buffer = buffer;
            this.releaseCallback = releaseCallback;
            return this;
        }

        public Builder setEncodedWidth(int w) { encodedWidth = w; return this; }

        public Builder setEncodedHeight(int h) { encodedHeight = h; return this; }

        public Builder setCaptureTimeNs(long ns) { captureTimeNs = ns; return this; }

        public Builder setFrameType(FrameType t) { frameType = t; return this; }

        public Builder setRotation(int r) { rotation = r; return this; }

        public Builder setQp(Integer q) { qp = q; return this; }

        public EncodedImage createEncodedImage() {
            return new EncodedImage(buffer, releaseCallback, encodedWidth, encodedHeight, captureTimeNs,
                    frameType, rotation, qp);
        }
    }
}
