// Stand-in for io.livekit.android.room.participant.Participant (LiveKit Android client): who a
// participant is, its metadata and permissions, link quality and published tracks.
package io.livekit.android.room.participant;

import io.livekit.android.room.track.Track;
import io.livekit.android.room.track.TrackPublication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Pair;

public class Participant {

    public static final class Identity {
        private final String value;

        public Identity(String value) { this.value = value; }

        public String getValue() { return value; }

        @Override public boolean equals(Object o) { return o instanceof Identity && ((Identity) o).value.equals(value); }

        @Override public int hashCode() { return value.hashCode(); }

        @Override public String toString() { return value; }
    }

    public static final class Sid {
        private final String value;

        public Sid(String value) { this.value = value; }

        public String getValue() { return value; }

        @Override public boolean equals(Object o) { return o instanceof Sid && ((Sid) o).value.equals(value); }

        @Override public int hashCode() { return value.hashCode(); }
    }

    private Sid sid;
    private Identity identity;
    private String name;
    private String metadata;
    private ConnectionQuality connectionQuality = ConnectionQuality.UNKNOWN;
    private ParticipantPermission permissions;
    protected final Map<String, TrackPublication> publications = new LinkedHashMap<>();

    protected Participant(Sid sid, Identity identity) {
        this.sid = sid;
        this.identity = identity;
    }

    public Sid getSid() { return sid; }

    public Identity getIdentity() { return identity; }

    public String getName() { return name; }

    public String getMetadata() { return metadata; }

    /** No media flows, so nobody is heard speaking. */
    public boolean isSpeaking() { return false; }

    /**
     * Fixed at zero in this stub, while the client updates it from the server's speaker reports.
     */
    public float getAudioLevel() { return 0f; }

    /**
     * LocalParticipant sets this to EXCELLENT on connect and UNKNOWN on disconnect, while the
     * client takes it from the server's connection quality reports.
     */
    public ConnectionQuality getConnectionQuality() { return connectionQuality; }

    public ParticipantPermission getPermissions() { return permissions; }

    public Map<String, TrackPublication> getTrackPublications() { return publications; }

    public List<Pair<TrackPublication, Track>> getVideoTrackPublications() { return ofKind(Track.Kind.VIDEO); }

    public List<Pair<TrackPublication, Track>> getAudioTrackPublications() { return ofKind(Track.Kind.AUDIO); }

    public boolean isMicrophoneEnabled() { return enabled(Track.Source.MICROPHONE); }

    public boolean isCameraEnabled() { return enabled(Track.Source.CAMERA); }

    private boolean enabled(Track.Source source) {
        for (TrackPublication p : publications.values()) if (p.getSource() == source && !p.getMuted()) return true;
        return false;
    }

    private List<Pair<TrackPublication, Track>> ofKind(Track.Kind kind) {
        List<Pair<TrackPublication, Track>> out = new ArrayList<>();
        for (TrackPublication p : publications.values()) if (p.getKind() == kind) out.add(new Pair<>(p, p.getTrack()));
        return out;
    }

    protected void setInfo(Sid sid, Identity identity, String name) {
        this.sid = sid;
        this.identity = identity;
        this.name = name;
    }

    /** Returns true when the value changed. */
    protected boolean setMetadata(String metadata) {
        if (Objects.equals(this.metadata, metadata)) return false;
        this.metadata = metadata;
        return true;
    }

    protected boolean setPermissions(ParticipantPermission permissions) {
        if (Objects.equals(this.permissions, permissions)) return false;
        this.permissions = permissions;
        return true;
    }

    protected void setConnectionQuality(ConnectionQuality quality) { connectionQuality = quality; }
}
