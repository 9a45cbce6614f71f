/*
 * Media operations that RoomController and callers use without knowing which engine is active:
 * channel join, leave, role and token changes, mic and speaker control, music mixing, a second PK
 * peer channel, remote audio muting, video rendering and spotlight, plus stats. Both
 * implementations report events through RoomEngine.Listener, which is set with setListener.
 */
package com.calbetro.zagolive.room;

import android.view.ViewGroup;

import com.calbetro.zagolive.network.model.RoomModels;

/**
 * {@link RoomEngine} ও {@link CalbeTroEngine}-এর সাধারণ interface — ব্যবহারকারীর
 * কোন ইঞ্জিন চলছে তা জানার দরকার নেই।
 */
public interface RoomMedia {

    // ---- Join / leave
    void join(RoomModels.AgoraInfo agora, boolean joinVideo);

    /** occupiedSeats সহ join। */
    void join(RoomModels.AgoraInfo agora, boolean joinVideo, int occupiedSeats);

    void leave();
    /**
     * Takes full agora info and is used when publish rights change, whereas renewToken only swaps
     * the token string when it expires.
     */
    void switchRole(RoomModels.AgoraInfo agora);
    void renewToken(String token);
    void setAudioLiveMode(boolean on);

    // ---- Mic / speaker
    void setMicMuted(boolean muted);
    void setStageCrowd(int occupiedSeats);
    void setSpeakerOn(boolean on);
    void reapplyMic();
    boolean isMicMuted();
    boolean isPublisher();
    boolean isJoined();

    // ---- Music mixing

    void playMusic(String filePath);
    void pauseMusic();
    void resumeMusic();
    void stopMusic();
    void seekMusic(int positionMs);
    void setMusicVolume(int publishVolume, int playoutVolume);
    int musicPosition();
    int musicDuration();

    // ---- PK peer channel

    /** পার্টনারের চ্যানেলে যোগ দেয়। */
    boolean joinPkPeer(String channel, String token, int uid,
                       String userAccount, RoomEngine.PkPeerListener listener);
    /**
     * Leaves only the PK peer channel; the room channel is left through leave().
     */
    void leavePkPeer();
    boolean isPkPeerJoined();
    void showPkPeerVideo(ViewGroup container, int uid);

    // ---- Remote audio control
    void muteRemoteUser(int uid, boolean mute);

    // ---- Video

    void showLocalVideo(ViewGroup container);
    void showRemoteVideo(ViewGroup container, int uid, boolean matchRenderMirror);
    void showRemoteVideoBig(ViewGroup container, int uid);
    void setRemoteQuality(int uid, boolean high);
    void switchCamera();
    void setCameraOn(boolean on);
    boolean isVideoReady();
    void setSpotlightUser(int uid);
    void setSpotlight(boolean on);

    // ---- Listener / stats

    void setListener(RoomEngine.Listener listener);

    RoomStats stats();
}
