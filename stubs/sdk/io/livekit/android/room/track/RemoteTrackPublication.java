// Stand-in for io.livekit.android.room.track.RemoteTrackPublication (LiveKit Android client):
// another member's track as this room sees it. Subscribing gives it a track and unsubscribing
// takes it away, reported through the room; enabled and quality are this subscriber's choices.
// With adaptive stream on, video publications are auto-managed.
package io.livekit.android.room.track;

import java.util.function.Consumer;

public class RemoteTrackPublication extends TrackPublication {

    private final boolean autoManaged;
    private final Consumer<RemoteTrackPublication> onSubscription;
    private boolean subscribed;
    private boolean enabled = true;
    private VideoQuality videoQuality = VideoQuality.HIGH;

    public RemoteTrackPublication(String sid, Track.Kind kind, Track.Source source, boolean autoManaged,
                                  Consumer<RemoteTrackPublication> onSubscription) {
        super(sid, kind, source, null);
        this.autoManaged = autoManaged;
        this.onSubscription = onSubscription;
    }

    public boolean getSubscribed() { return subscribed; }

    public void setSubscribed(boolean subscribed) {
        if (this.subscribed == subscribed) return;
        this.subscribed = subscribed;
        onSubscription.accept(this);
    }

    public boolean getEnabled() { return enabled; }

    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    public VideoQuality getVideoQuality() { return videoQuality; }

    public void setVideoQuality(VideoQuality quality) { videoQuality = quality; }

    public boolean isAutoManaged() { return autoManaged; }
}
