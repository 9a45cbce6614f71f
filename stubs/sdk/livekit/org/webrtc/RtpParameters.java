// Stand-in for livekit.org.webrtc.RtpParameters (LiveKit's WebRTC build): a sender's encodings
// and its degradation preference.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only encodings and a degradation preference; WebRTC's RtpParameters also carries codecs,
 * header extensions, RTCP settings and a transaction id.
 */
public class RtpParameters {

    public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

    public static class Encoding {
        public String rid;
        public boolean active = true;
        public Integer maxBitrateBps;
        public Double scaleResolutionDownBy;

        public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
            this.rid = rid;
            this.active = active;
            this.scaleResolutionDownBy = scaleResolutionDownBy;
        }
    }

    public final List<Encoding> encodings;
    public DegradationPreference degradationPreference;

    public RtpParameters(List<Encoding> encodings, DegradationPreference degradationPreference) {
        this.encodings = new ArrayList<>(encodings);
        this.degradationPreference = degradationPreference;
    }
}
