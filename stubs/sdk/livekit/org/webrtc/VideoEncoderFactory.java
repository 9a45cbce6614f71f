// Stand-in for livekit.org.webrtc.VideoEncoderFactory (LiveKit's WebRTC build).
package livekit.org.webrtc;

public interface VideoEncoderFactory {
    VideoEncoder createEncoder(VideoCodecInfo info);

    VideoCodecInfo[] getSupportedCodecs();
}
