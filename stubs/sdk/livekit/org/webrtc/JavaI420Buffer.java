// Stand-in for livekit.org.webrtc.JavaI420Buffer (LiveKit's WebRTC build): I420 planes in Java
// byte buffers, reference counted; the release callback runs when the count drops to zero.
package livekit.org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class JavaI420Buffer implements VideoFrame.I420Buffer {

    private final int width, height;
    private final ByteBuffer dataY, dataU, dataV;
    private final int strideY, strideU, strideV;
    private final Runnable releaseCallback;
    private final AtomicInteger refs = new AtomicInteger(1);

    private JavaI420Buffer(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU,
                           ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        this.width = width; this.height = height;
        this.dataY = dataY; this.dataU = dataU; this.dataV = dataV;
        this.strideY = strideY; this.strideU = strideU; this.strideV = strideV;
        this.releaseCallback = releaseCallback;
    }

    /**
     * This stub makes no checks, unlike WebRTC's wrap, which throws IllegalArgumentException for
     * null, non-direct or too small planes.
     */
    public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU,
                                      int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
        return new JavaI420Buffer(width, height, dataY, strideY, dataU, strideU, dataV, strideV, releaseCallback);
    }

    public static JavaI420Buffer allocate(int width, int height) {
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        return wrap(width, height, ByteBuffer.allocateDirect(width * height), width,
                ByteBuffer.allocateDirect(cw * ch), cw, ByteBuffer.allocateDirect(cw * ch), cw, null);
    }

    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public ByteBuffer getDataY() { return dataY.slice(); }
    @Override public ByteBuffer getDataU() { return dataU.slice(); }
    @Override public ByteBuffer getDataV() { return dataV.slice(); }
    @Override public int getStrideY() { return strideY; }
    @Override public int getStrideU() { return strideU; }
    @Override public int getStrideV() { return strideV; }

    @Override public VideoFrame.I420Buffer toI420() {
        retain();
        return this;
    }

    @Override public void retain() { refs.incrementAndGet(); }

    /**
     * Releasing past zero passes silently here, unlike WebRTC's buffer, which throws
     * IllegalStateException.
     */
    @Override public void release() {
        if (refs.decrementAndGet() == 0 && releaseCallback != null) releaseCallback.run();
    }

    /** Nearest-neighbour crop and scale into a new buffer. */
    @Override
    public VideoFrame.Buffer cropAndScale(int cropX, int cropY, int cropWidth, int cropHeight,
                                          int scaleWidth, int scaleHeight) {
        JavaI420Buffer out = allocate(scaleWidth, scaleHeight);
        scale(dataY, strideY, cropX, cropY, cropWidth, cropHeight, out.dataY, out.strideY, scaleWidth, scaleHeight);
        int cw = (scaleWidth + 1) / 2, ch = (scaleHeight + 1) / 2;
        scale(dataU, strideU, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataU, out.strideU, cw, ch);
        scale(dataV, strideV, cropX / 2, cropY / 2, (cropWidth + 1) / 2, (cropHeight + 1) / 2, out.dataV, out.strideV, cw, ch);
        return out;
    }

    private static void scale(ByteBuffer src, int srcStride, int x0, int y0, int w, int h,
                              ByteBuffer dst, int dstStride, int dw, int dh) {
        for (int y = 0; y < dh; y++) {
            int sy = y0 + y * h / dh;
            for (int x = 0; x < dw; x++) dst.put(y * dstStride + x, src.get(sy * srcStride + x0 + x * w / dw));
        }
    }
}
