// Stand-in for io.agora.rtc2.RtcEngine (Agora RTC 4.x), whose engine is native and cannot load
// on a JVM. Channels are met in the in-process registry stubs.sdk.Channels; tokens are taken as
// given. In the live-broadcasting profile only broadcasters are seen by the others. What a
// member sends follows its role, publish options, local enable and mute flags; the others are
// told through onUserJoined/Offline and onRemoteAudio/VideoStateChanged. No media flows.
package io.agora.rtc2;

import android.media.MediaMetadataRetriever;
import android.os.SystemClock;

import io.agora.rtc2.video.CameraCapturerConfiguration;
import io.agora.rtc2.video.LowLightEnhanceOptions;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import stubs.sdk.Channels;

public class RtcEngine {

    private static RtcEngine current;

    final IRtcEngineEventHandler handler;
    Connection main;
    int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private boolean videoEnabled, localAudio = true, localVideo = true, audioMuted, videoMuted;
    private boolean preview, frontCamera = true;
    private Boolean speakerphone;
    private boolean defaultToSpeaker;
    private final Set<Integer> mutedRemotes = new HashSet<>();
    private final Map<Integer, VideoCanvas> canvases = new HashMap<>();
    private final Map<String, Object> settings = new HashMap<>();
    private String mixingPath;
    private long mixingStartedAt, mixingStartPos;
    private int mixingDuration;
    private boolean mixingPaused;

    RtcEngine(RtcEngineConfig config) { handler = config.mEventHandler; }

    public static synchronized RtcEngine create(RtcEngineConfig config) {
        current = new RtcEngineEx(config);
        return current;
    }

    /** Ends the engine create() made last, leaving its channels. */
    public static synchronized void destroy() {
        if (current == null) return;
        current.leaveChannel();
        current = null;
    }

    // ---- channel

    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
        if (main != null) return Constants.ERR_JOIN_CHANNEL_REJECTED;
        main = new Connection(this, channelId, uid, handler);
        main.apply(options);
        main.join();
        return 0;
    }

    public int leaveChannel() {
        if (main != null) main.leave();
        main = null;
        return 0;
    }

    public int updateChannelMediaOptions(ChannelMediaOptions options) {
        if (main != null) main.update(options);
        return 0;
    }

    public int setClientRole(int role, ClientRoleOptions options) {
        ChannelMediaOptions o = new ChannelMediaOptions();
        o.clientRoleType = role;
        o.audienceLatencyLevel = options.audienceLatencyLevel;
        return updateChannelMediaOptions(o);
    }

    public int renewToken(String token) {
        settings.put("token", token);
        return 0;
    }

    // ---- what this engine sends

    public int enableVideo() { videoEnabled = true; return changed(); }

    public int disableVideo() { videoEnabled = false; return changed(); }

    public int enableLocalAudio(boolean on) { localAudio = on; return changed(); }

    public int enableLocalVideo(boolean on) { localVideo = on; return changed(); }

    public int muteLocalAudioStream(boolean mute) { audioMuted = mute; return changed(); }

    public int muteLocalVideoStream(boolean mute) { videoMuted = mute; return changed(); }

    boolean sendsAudio() { return localAudio && !audioMuted; }

    boolean sendsVideo() { return videoEnabled && localVideo && !videoMuted; }

    private int changed() {
        if (main != null) main.update(null);
        return 0;
    }

    public int startPreview() { preview = true; return 0; }

    public int stopPreview() { preview = false; return 0; }

    public int switchCamera() { frontCamera = !frontCamera; return 0; }

    /**
     * Canvases are only stored: no camera is opened and no view is drawn into, whereas the library
     * renders local and remote video into the canvas's view.
     */
    public int setupLocalVideo(VideoCanvas canvas) { canvases.put(0, canvas); return 0; }

    public int setupRemoteVideo(VideoCanvas canvas) { canvases.put(canvas.uid, canvas); return 0; }

    public int muteRemoteAudioStream(int uid, boolean mute) {
        if (mute) mutedRemotes.add(uid); else mutedRemotes.remove(uid);
        return 0;
    }

    // ---- audio route

    public int setDefaultAudioRoutetoSpeakerphone(boolean on) { defaultToSpeaker = on; return 0; }

    public int setEnableSpeakerphone(boolean on) {
        boolean was = speakerphone != null ? speakerphone : defaultToSpeaker;
        speakerphone = on;
        if (was != on) {
            handler.onAudioRouteChanged(on ? Constants.AUDIO_ROUTE_SPEAKERPHONE : Constants.AUDIO_ROUTE_EARPIECE);
        }
        return 0;
    }

    // ---- tuning: stored, nothing to apply without media

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration c) { return set("encoder", c); }

    public int setCameraCapturerConfiguration(CameraCapturerConfiguration c) { return set("capture", c); }

    public int setDualStreamMode(Constants.SimulcastStreamMode mode) { return set("dualStream", mode); }

    public int setRemoteVideoStreamType(int uid, Constants.VideoStreamType type) { return set("streamType." + uid, type); }

    public int setRemoteSubscribeFallbackOption(Constants.StreamFallbackOptions o) { return set("fallback", o); }

    public int setRemoteUserPriority(int uid, int priority) { return set("priority." + uid, priority); }

    public int setVideoScenario(Constants.VideoScenario s) { return set("videoScenario", s); }

    public int setLowlightEnhanceOptions(boolean enabled, LowLightEnhanceOptions o) { return set("lowlight", enabled ? o : null); }

    public int enableInstantMediaRendering() { return set("instantRendering", true); }

    public int setAudioProfile(int profile) { return set("audioProfile", profile); }

    public int setAudioScenario(int scenario) { return set("audioScenario", scenario); }

    public int setAINSMode(boolean enabled, int mode) { return set("ains", enabled ? mode : null); }

    /**
     * Only the interval is stored, and onAudioVolumeIndication is never raised here; the library
     * reports speaker volumes at that interval.
     */
    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) { return set("volumeIndication", interval); }

    public int adjustRecordingSignalVolume(int volume) { return set("recordingVolume", volume); }

    public int adjustPlaybackSignalVolume(int volume) { return set("playbackVolume", volume); }

    /** Takes JSON parameters ({"key": value}); anything else is an invalid argument (-2). */
    public int setParameters(String parameters) {
        String p = parameters.trim();
        if (!p.startsWith("{") || !p.endsWith("}")) return -2;
        return set("parameters." + p, true);
    }

    private int set(String key, Object value) {
        settings.put(key, value);
        return 0;
    }

    // ---- audio mixing: the position runs with the clock while playing

    public int startAudioMixing(String filePath, boolean loopback, int cycle, int startPos) {
        mixingPath = filePath;
        // An unreadable file gives a duration of 0, and mixing still counts as started; the
        // library plays the file, honours loopback and cycle, and reports a failure through its
        // mixing state callback.
        mixingDuration = durationOf(filePath);
        mixingStartPos = startPos;
        mixingStartedAt = SystemClock.elapsedRealtime();
        mixingPaused = false;
        return 0;
    }

    private static int durationOf(String path) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(path);
            String ms = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Integer.parseInt(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try { r.release(); } catch (Exception ignored) {}
        }
    }

    public int pauseAudioMixing() {
        if (mixingPath == null || mixingPaused) return 0;
        mixingStartPos = getAudioMixingCurrentPosition();
        mixingPaused = true;
        return 0;
    }

    public int resumeAudioMixing() {
        if (mixingPath == null || !mixingPaused) return 0;
        mixingStartedAt = SystemClock.elapsedRealtime();
        mixingPaused = false;
        return 0;
    }

    public int stopAudioMixing() {
        mixingPath = null;
        return 0;
    }

    public int setAudioMixingPosition(int pos) {
        mixingStartPos = pos;
        mixingStartedAt = SystemClock.elapsedRealtime();
        return 0;
    }

    public int getAudioMixingCurrentPosition() {
        if (mixingPath == null) return 0;
        long pos = mixingPaused ? mixingStartPos : mixingStartPos + SystemClock.elapsedRealtime() - mixingStartedAt;
        // The position is the start position plus the clock time since start or resume, capped at
        // the duration. Started at 1000 ms, 2500 ms later it gives 3500, or 3000 for a 3000 ms
        // file. It never loops or ends, as the library does per cycle.
        return (int) (mixingDuration > 0 ? Math.min(pos, mixingDuration) : pos);
    }

    public int getAudioMixingDuration() { return mixingPath == null ? 0 : mixingDuration; }

    public int adjustAudioMixingPlayoutVolume(int volume) { return set("mixingPlayout", volume); }

    public int adjustAudioMixingPublishVolume(int volume) { return set("mixingPublish", volume); }

    /** One connection of this engine to a channel, as a member of the registry. */
    static final class Connection implements Channels.Member {
        private final RtcEngine engine;
        final String channel;
        final int uid;
        private final IRtcEngineEventHandler handler;
        private int role = Constants.CLIENT_ROLE_BROADCASTER;
        private boolean publishMic = true, publishCamera = true, subscribeAudio = true, subscribeVideo = true;
        /** Per peer uid: what this side last reported (visible, audio, video). */
        private final Map<Integer, boolean[]> seen = new HashMap<>();

        Connection(RtcEngine engine, String channel, int uid, IRtcEngineEventHandler handler) {
            this.engine = engine;
            this.channel = channel;
            this.uid = uid;
            this.handler = handler;
        }

        private String key() { return "agora/" + channel; }

        void apply(ChannelMediaOptions o) {
            if (o == null) return;
            if (o.channelProfile != null) engine.channelProfile = o.channelProfile;
            if (o.clientRoleType != null) role = o.clientRoleType;
            if (o.publishMicrophoneTrack != null) publishMic = o.publishMicrophoneTrack;
            if (o.publishCameraTrack != null) publishCamera = o.publishCameraTrack;
            if (o.autoSubscribeAudio != null) subscribeAudio = o.autoSubscribeAudio;
            if (o.autoSubscribeVideo != null) subscribeVideo = o.autoSubscribeVideo;
        }

        void join() {
            // Both callbacks run on the caller's thread before joinChannel returns, with elapsed
            // 0; the library reports them later from its own thread, with the time since the join
            // began.
            handler.onJoinChannelSuccess(channel, uid, 0);
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
            for (Channels.Member other : Channels.join(key(), this)) changed(other);
        }

        void update(ChannelMediaOptions o) {
            apply(o);
            Channels.changed(key(), this);
        }

        void leave() { Channels.leave(key(), this); }

        boolean visible() {
            return engine.channelProfile != Constants.CHANNEL_PROFILE_LIVE_BROADCASTING
                    || role == Constants.CLIENT_ROLE_BROADCASTER;
        }

        boolean audio() { return role == Constants.CLIENT_ROLE_BROADCASTER && publishMic && engine.sendsAudio(); }

        boolean video() { return role == Constants.CLIENT_ROLE_BROADCASTER && publishCamera && engine.sendsVideo(); }

        @Override public String id() { return String.valueOf(uid); }

        @Override public void joined(Channels.Member other) { changed(other); }

        /** Reports the differences between the peer's state and what was last reported. */
        @Override public void changed(Channels.Member other) {
            Connection peer = (Connection) other;
            boolean[] was = seen.getOrDefault(peer.uid, new boolean[3]);
            // Every audio or video change here carries the remote muted or unmuted reason, even
            // when the peer turns audience or this side stops subscribing, where the library gives
            // other reasons.
            boolean[] now = {peer.visible(), peer.visible() && peer.audio() && subscribeAudio,
                    peer.visible() && peer.video() && subscribeVideo};
            seen.put(peer.uid, now);
            if (now[0] && !was[0]) handler.onUserJoined(peer.uid, 0);
            if (now[1] != was[1]) {
                handler.onRemoteAudioStateChanged(peer.uid,
                        now[1] ? Constants.REMOTE_AUDIO_STATE_DECODING : Constants.REMOTE_AUDIO_STATE_STOPPED,
                        now[1] ? Constants.REMOTE_REASON_REMOTE_UNMUTED : Constants.REMOTE_REASON_REMOTE_MUTED, 0);
            }
            if (now[2] != was[2]) {
                handler.onRemoteVideoStateChanged(peer.uid,
                        now[2] ? Constants.REMOTE_VIDEO_STATE_DECODING : Constants.REMOTE_VIDEO_STATE_STOPPED,
                        now[2] ? Constants.REMOTE_REASON_REMOTE_UNMUTED : Constants.REMOTE_REASON_REMOTE_MUTED, 0);
            }
            if (!now[0] && was[0]) handler.onUserOffline(peer.uid, Constants.USER_OFFLINE_BECOME_AUDIENCE);
        }

        @Override public void left(Channels.Member other) {
            boolean[] was = seen.remove(((Connection) other).uid);
            // Every departure seen here is reported as USER_OFFLINE_QUIT; the library tells a
            // dropped peer apart with USER_OFFLINE_DROPPED.
            if (was != null && was[0]) handler.onUserOffline(((Connection) other).uid, Constants.USER_OFFLINE_QUIT);
        }

        @Override public void received(Channels.Member from, String topic, byte[] data) {}

        @Override public void dropped(boolean recovered) {
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_RECONNECTING, Constants.CONNECTION_CHANGED_INTERRUPTED);
            if (recovered) {
                handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_REJOIN_SUCCESS);
                return;
            }
            // Unrecovered, the connection leaves the channel after onConnectionLost, while the
            // library keeps trying to reconnect until leaveChannel.
            handler.onConnectionLost();
            leave();
        }
    }
}
