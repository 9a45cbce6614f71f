// Stand-in for livekit.org.webrtc.VideoCodecStatus (LiveKit's WebRTC build).
package livekit.org.webrtc;

public enum VideoCodecStatus { NO_OUTPUT, OK, ERROR, UNINITIALIZED, FALLBACK_SOFTWARE }
