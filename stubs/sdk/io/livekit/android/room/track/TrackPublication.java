// Stand-in for io.livekit.android.room.track.TrackPublication (LiveKit Android client): one
// published track, its kind, source and mute state.
package io.livekit.android.room.track;

public class TrackPublication {

    private final String sid;
    private final Track.Kind kind;
    private final Track.Source source;
    private Track track;
    private boolean muted;

    /**
     * Takes these fields directly; the LiveKit client builds publications from server track info.
     */
    public TrackPublication(String sid, Track.Kind kind, Track.Source source, Track track) {
        this.sid = sid;
        this.kind = kind;
        this.source = source;
        this.track = track;
    }

    public String getSid() { return sid; }

    public Track.Kind getKind() { return kind; }

    public Track.Source getSource() { return source; }

    public Track getTrack() { return track; }

    public void setTrack(Track track) { this.track = track; }

    public boolean getMuted() { return muted; }

    public void setMuted(boolean muted) { this.muted = muted; }
}
