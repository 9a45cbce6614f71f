// Stand-in for livekit.org.webrtc.VideoSource (LiveKit's WebRTC build): captured frames go
// through the installed processor, if any, then to the source's tracks.
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoSource {

    private final List<VideoTrack> tracks = new ArrayList<>();
    private VideoProcessor processor;

    private final VideoSink out = frame -> {
        for (VideoTrack t : new ArrayList<>(tracks)) t.deliver(frame);
    };

    /** Installs a processor (null removes it); the previous one is cut off from the tracks. */
    public synchronized void setVideoProcessor(VideoProcessor processor) {
        if (this.processor != null) this.processor.setSink(null);
        this.processor = processor;
        if (processor != null) processor.setSink(out);
    }

    /** A captured frame, as the camera capturer delivers it. */
    public void onFrameCaptured(VideoFrame frame) {
        VideoProcessor p;
        synchronized (this) { p = processor; }
        if (p != null) p.onFrameCaptured(frame); else out.onFrame(frame);
    }

    synchronized void addTrack(VideoTrack track) { tracks.add(track); }
}
