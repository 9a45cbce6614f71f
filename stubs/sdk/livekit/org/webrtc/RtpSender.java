// Stand-in for livekit.org.webrtc.RtpSender (LiveKit's WebRTC build): holds the parameters of
// one sent track. setParameters takes them unless the encoding count changes, as a live sender
// would refuse.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpSender {

    private RtpParameters parameters;

    public RtpSender(RtpParameters parameters) { this.parameters = parameters; }

    /** A copy the caller may change and hand back through setParameters. */
    public synchronized RtpParameters getParameters() {
        List<RtpParameters.Encoding> copy = new ArrayList<>();
        for (RtpParameters.Encoding e : parameters.encodings) {
            RtpParameters.Encoding c = new RtpParameters.Encoding(e.rid, e.active, e.scaleResolutionDownBy);
            c.maxBitrateBps = e.maxBitrateBps;
            copy.add(c);
        }
        return new RtpParameters(copy, parameters.degradationPreference);
    }

    public synchronized boolean setParameters(RtpParameters next) {
        if (next.encodings.size() != parameters.encodings.size()) return false;
        parameters = next;
        return true;
    }
}
