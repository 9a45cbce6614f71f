// Stand-in for io.livekit.android.room.track.LocalTrackPublication (LiveKit Android client).
package io.livekit.android.room.track;

public class LocalTrackPublication extends TrackPublication {
    public LocalTrackPublication(String sid, Track.Kind kind, Track.Source source, Track track) {
        super(sid, kind, source, track);
    }
}
