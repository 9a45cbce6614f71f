package com.calbetro.zagolive.room;

import android.content.Context;
import android.util.Log;

import com.calbetro.zagolive.network.model.RoomModels;

/**
 * Thin wrapper over the voice-room media driver, keeping the CalbeTro-vs-Agora
 * switch in one place: {@link #create} picks the driver from the provider name.
 */
public class VoiceMedia {

    /**
     * Every driver log line uses this tag, and the Agora-or-CalbeTro choice is logged once per
     * instance.
     */
    private static final String TAG = "VoiceMedia";

    private final RoomMedia media;
    private final boolean calbeTro;
    private RoomModels.AgoraInfo info;
    /** Whether the user has the mic "on"; the real mute is {@code !micEnabled || micMuted}. */
    private boolean micEnabled;
    private boolean micMuted;

    private VoiceMedia(RoomMedia media, boolean calbeTro) {
        this.media = media;
        this.calbeTro = calbeTro;
    }

    public static VoiceMedia create(Context context, String mediaProvider) {
        // A null or unrecognised provider name falls back to Agora, and the match ignores case.
        boolean looma = "CALBETRO".equalsIgnoreCase(mediaProvider);
        Log.i(TAG, "voice room driver: " + (looma ? "CalbeTro" : "Agora"));
        RoomMedia m = looma ? new CalbeTroEngine(context) : new RoomEngine(context);
        return new VoiceMedia(m, looma);
    }

    /** True when the CalbeTro driver is used (otherwise Agora). */
    public boolean isCalbeTro() {
        return calbeTro;
    }

    /** True when the given uid is a remote user in the channel (CalbeTro only). */
    public boolean isInChannel(int roomUid) {
        // The cast runs only when calbeTro is true, because && short-circuits; on Agora this is
        // always false.
        return calbeTro && ((CalbeTroEngine) media).hasRemoteUser(roomUid);
    }

    /** Raw driver. */
    public RoomMedia driver() {
        return media;
    }

    /** Exposed so the room activity can attach its own listener. */
    public void setListener(RoomEngine.Listener listener) {
        media.setListener(listener);
    }

    /** Joins as a seated user. */
    public void joinChannel(String appId, String token, String channel, int uid, String wsUrl, int memberCount) {
        joinChannel(appId, token, channel, uid, wsUrl, memberCount, true);
    }

    public void joinChannel(String appId, String token, String channel, int uid, String wsUrl, int memberCount,
                            boolean seated) {
        RoomModels.AgoraInfo info = new RoomModels.AgoraInfo();
        info.appId = appId;
        info.token = token;
        info.channelName = channel;
        info.uid = uid;
        info.wsUrl = wsUrl;
        // The identity is the decimal uid string, e.g. uid 42 gives "42".
        info.identity = String.valueOf(uid);
        info.provider = calbeTro ? "CALBETRO" : "AGORA";
        if (calbeTro) {
            // CalbeTro: everyone is a publisher — the mic gate decides who's live.
            info.role = "publisher";
            this.info = info;
            media.setAudioLiveMode(true);
        } else {
            // Agora joins audience-only for listeners; the mic upgrades the role.
            info.role = seated ? "publisher" : "audience";
            this.info = info;
            media.setAudioLiveMode(false);
        }
        // A member count below 1 is passed as 1, e.g. 0 or -3 both become 1.
        media.join(info, false, Math.max(memberCount, 1));
    }

    public boolean isJoined() {
        return media.isJoined();
    }

    public void leaveChannel() {
        media.leave();
    }

    /**
     * Only leaves the channel, the same as leaveChannel().
     */
    public void destroy() {
        media.leave();
    }

    // --- Agora live-role emulation ---

    public void setClientRole(int agoraRole) {
        // 1 is Agora's broadcaster role.
        boolean broadcaster = agoraRole == 1;
        // Agora-only: switch audience-vs-broadcaster (CalbeTro is publisher-only).
        // Then reflect the mic state via the mic gate.
        if (!calbeTro && media instanceof RoomEngine) {
            ((RoomEngine) media).setBroadcaster(broadcaster);
        }
        // On CalbeTro no role switch happens, but the mic gate still follows the requested role.
        setMicEnabled(broadcaster);
    }

    public void enableLocalAudio(boolean on) {
        setMicEnabled(on);
    }

    /** Toggle mic "on/off", independent of the manual mute. */
    private void setMicEnabled(boolean on) {
        micEnabled = on;
        // A manual mute still wins. Enabling the mic while micMuted is true keeps the driver
        // muted.
        media.setMicMuted(!on || micMuted);
    }

    public void muteLocalAudioStream(boolean mute) {
        micMuted = mute;
        // Unmuting has no audible effect while the mic is off: the driver stays muted until
        // micEnabled is true.
        media.setMicMuted(!micEnabled || mute);
    }

    /** Whether the user has locally muted their own mic (manual mute). */
    public boolean isMicMuted() {
        return micMuted;
    }

    /** Re-assert the mic gate on the driver. */
    public void reapplyMic() {
        media.reapplyMic();
    }

    public void updateChannelMediaOptions(Object options) {
        // No-op.
    }

    // --- signaling (CalbeTro only) ---

    /** Send a control-channel frame over CalbeTro. No-op (returns false) on Agora. */
    public boolean sendRoomSignal(String json) {
        // The cast happens only after the Agora case has returned.
        if (!calbeTro) return false;
        ((CalbeTroEngine) media).sendMessage(json);
        return true;
    }

    public void onRoomSignal(CalbeTroEngine.MessageListener l) {
        // On Agora the listener is silently not registered.
        if (calbeTro) ((CalbeTroEngine) media).addMessageListener(l);
    }

    public void setEnableSpeakerphone(boolean on) {
        media.setSpeakerOn(on);
    }

    public void muteRemoteAudioStream(int uid, boolean mute) {
        media.muteRemoteUser(uid, mute);
    }

    // --- music mixing ---

    public void startAudioMixing(String path, boolean loopback, int cycle) {
        media.playMusic(path);
    }

    public void pauseAudioMixing() {
        media.pauseMusic();
    }

    public void resumeAudioMixing() {
        media.resumeMusic();
    }

    public void stopAudioMixing() {
        media.stopMusic();
    }

    public void setAudioMixingPosition(int ms) {
        media.seekMusic(ms);
    }

    public int getAudioMixingCurrentPosition() {
        return media.musicPosition();
    }

    public int getAudioMixingDuration() {
        return media.musicDuration();
    }

    public void adjustAudioMixingVolume(int volume) {
        media.setMusicVolume(volume, volume);
    }
}
