// Stand-in for livekit.org.webrtc.EglBase14 (LiveKit's WebRTC build): the EGL 1.4 flavour whose
// context lets encoders take Surface input.
package livekit.org.webrtc;

public interface EglBase14 extends EglBase {

    interface Context extends EglBase.Context {}

    @Override
    Context getEglBaseContext();
}
