// Stand-in for livekit.org.webrtc.EglBase (LiveKit's WebRTC build): the shared GL context holder.
// No GL runs on a JVM; the object only carries the context that renderers and encoders are given.
package livekit.org.webrtc;

public interface EglBase {

    interface Context {
        long getNativeEglContext();
    }

    Context getEglBaseContext();

    void release();

    static EglBase create() {
        return new EglBase14() {
            private final EglBase14.Context context = () -> 0L;

            @Override public EglBase14.Context getEglBaseContext() { return context; }

            @Override public void release() {}
        };
    }
}
