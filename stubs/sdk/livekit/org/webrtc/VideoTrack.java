// Stand-in for livekit.org.webrtc.VideoTrack (LiveKit's WebRTC build): the frames of its source
// go to the sinks added to it.
package livekit.org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

public class VideoTrack {

    private final String id;
    private final CopyOnWriteArrayList<VideoSink> sinks = new CopyOnWriteArrayList<>();

    public VideoTrack(String id, VideoSource source) {
        this.id = id;
        if (source != null) source.addTrack(this);
    }

    public String id() { return id; }

    public void addSink(VideoSink sink) { sinks.addIfAbsent(sink); }

    public void removeSink(VideoSink sink) { sinks.remove(sink); }

    void deliver(VideoFrame frame) {
        for (VideoSink s : sinks) s.onFrame(frame);
    }
}
