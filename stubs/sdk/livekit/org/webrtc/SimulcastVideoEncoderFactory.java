// Stand-in for livekit.org.webrtc.SimulcastVideoEncoderFactory (LiveKit's WebRTC build): the
// primary factory's encoder, with the fallback factory's behind it; codecs of both are offered.
package livekit.org.webrtc;

import java.util.LinkedHashMap;
import java.util.Map;

public class SimulcastVideoEncoderFactory implements VideoEncoderFactory {

    private final VideoEncoderFactory primary;
    private final VideoEncoderFactory fallback;

    public SimulcastVideoEncoderFactory(VideoEncoderFactory primary, VideoEncoderFactory fallback) {
        this.primary = primary;
        this.fallback = fallback;
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        // Gives one encoder for every layer, with the primary in front of the fallback; WebRTC's
        // factory instead builds a native simulcast encoder.
        VideoEncoder p = primary.createEncoder(info);
        VideoEncoder f = fallback.createEncoder(info);
        if (p == null) return f;
        if (f == null) return p;
        return new VideoEncoderFallback(f, p);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        Map<String, VideoCodecInfo> all = new LinkedHashMap<>();
        for (VideoCodecInfo c : primary.getSupportedCodecs()) all.put(c.toString(), c);
        for (VideoCodecInfo c : fallback.getSupportedCodecs()) all.putIfAbsent(c.toString(), c);
        return all.values().toArray(new VideoCodecInfo[0]);
    }
}
