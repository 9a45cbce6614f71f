// Stand-in for livekit.org.webrtc.PeerConnection (LiveKit's WebRTC build): only the connection
// configuration a join passes.
package livekit.org.webrtc;

import java.util.List;

public class PeerConnection {

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public static class IceServer {}

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }
}
