// Stand-in for livekit.org.webrtc.EglRenderer (LiveKit's WebRTC build): only its frame listener.
package livekit.org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {

    /** Gets a copy of a rendered frame. */
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
