// Stand-in for io.agora.rtc2.RtcEngineEx (Agora RTC 4.x): more connections of one engine, each
// with its own channel, uid and event handler.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

import java.util.HashMap;
import java.util.Map;

public class RtcEngineEx extends RtcEngine {

    private final Map<String, Connection> extra = new HashMap<>();
    private final Map<String, VideoCanvas> extraCanvases = new HashMap<>();

    RtcEngineEx(RtcEngineConfig config) { super(config); }

    private static String key(RtcConnection c) { return c.channelId + "#" + c.localUid; }

    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options,
                             IRtcEngineEventHandler eventHandler) {
        if (extra.containsKey(key(connection))) return Constants.ERR_JOIN_CHANNEL_REJECTED;
        Connection c = new Connection(this, connection.channelId, connection.localUid, eventHandler);
        c.apply(options);
        extra.put(key(connection), c);
        c.join();
        return 0;
    }

    public int leaveChannelEx(RtcConnection connection) {
        Connection c = extra.remove(key(connection));
        if (c != null) c.leave();
        return 0;
    }

    /**
     * The canvas is only stored by connection and uid and never read back here; the real SDK draws
     * that user's video in its view.
     */
    public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
        extraCanvases.put(key(connection) + "/" + canvas.uid, canvas);
        return 0;
    }
}
