/*
 * Simulates a second phone in a voice room for the tests. enter() registers the user in the
 * backend room under the state lock and takes the media details the backend grants. It then joins
 * either an RtcEngine with an RTM client, or a CalbeTroEngine, depending on the "provider" field.
 * Both paths write into the same two lists in the same string formats, so tests can poll them
 * without knowing which provider is in use. say() sends through whichever chat transport was set
 * up, while take() and leave() change the backend first and then signal the room or disconnect.
 */
package com.calbetro.zagolive;

import android.content.Context;

import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.CalbeTroEngine;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.RoomEngine;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.VoiceArea;

/**
 * Another user's phone in a voice room: in the room on the backend, in its media channel (a raw
 * Agora engine, or a CalbeTro engine) and its chat (Agora RTM, or the CalbeTro channel), all
 * through the stand-in registry. It records what it sees and hears.
 */
final class VoicePeer {

    private static final Gson GSON = new Gson();

    /**
     * userId is the backend user id, such as "u1004". uid is the numeric media id the backend
     * hands out in the join details.
     */
    final String userId, roomId;
    final int uid;
    /** Media events: "userJoined 1004", "userLeft 1004", "audio 1004 2". */
    final List<String> events = new ArrayList<>();
    /** Chat messages from others, as "uid: json". */
    final List<String> heard = new ArrayList<>();
    private final Backend backend;
    private final String channel;
    /**
     * Only one path is set up per peer: rtc and rtm for the "AGORA" provider, calbeTro otherwise.
     * The unused fields stay null, and say() and leave() rely on that to pick a transport.
     */
    private RtcEngine rtc;
    private RtmClient rtm;
    private CalbeTroEngine calbeTro;

    /**
     * Reads uid and channelName from the join details; if either key is absent, Gson's get()
     * returns null and the call throws.
     */
    private VoicePeer(Backend backend, String roomId, String userId, JsonObject agora) {
        this.backend = backend;
        this.roomId = roomId;
        this.userId = userId;
        this.uid = agora.get("uid").getAsInt();
        this.channel = agora.get("channelName").getAsString();
    }

    /** Comes into the room (seated if the backend seats it) and joins its media and chat. */
    static VoicePeer enter(Backend backend, String roomId, String userId) {
        State st = backend.state();
        JsonObject agora;
        // The room lookup, entry with the room's own password and the media grant all run under
        // one lock on the state. This is the same monitor the tests hold for their own edits.
        synchronized (st) {
            VoiceArea.Room r = st.voice.room(roomId);
            st.voice.enter(r, userId, r.password);
            agora = st.voice.agora(r, st.user(userId));
        }
        VoicePeer p = new VoicePeer(backend, roomId, userId, agora);
        // Any provider string other than exactly "AGORA" takes the CalbeTro path.
        if ("AGORA".equals(agora.get("provider").getAsString())) p.joinAgora(agora);
        else p.joinCalbeTro(agora);
        return p;
    }

    private void joinAgora(JsonObject agora) {
        RtcEngineConfig cfg = new RtcEngineConfig();
        cfg.mEventHandler = new IRtcEngineEventHandler() {
            @Override public void onUserJoined(int u, int elapsed) { events.add("userJoined " + u); }
            @Override public void onUserOffline(int u, int reason) { events.add("userLeft " + u); }
            @Override public void onRemoteAudioStateChanged(int u, int state, int reason, int elapsed) {
                // The raw remote audio state code is recorded. The CalbeTro listener writes 0 for
                // muted and 2 otherwise, so tests can match one format for both paths.
                events.add("audio " + u + " " + state);
            }
        };
        rtc = RtcEngine.create(cfg);
        rtc.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
        ChannelMediaOptions o = new ChannelMediaOptions();
        o.clientRoleType = Constants.CLIENT_ROLE_BROADCASTER;
        rtc.joinChannel(agora.get("token").getAsString(), channel, uid, o);
        // The RTM user id is the media uid as text, so chat publisher ids and media event ids
        // carry the same number.
        rtm = RtmClient.create(new RtmConfig.Builder(agora.get("appId").getAsString(), String.valueOf(uid)).build());
        rtm.addEventListener(new RtmEventListener() {
            @Override public void onMessageEvent(MessageEvent e) {
                heard.add(e.getPublisherId() + ": " + e.getMessage().getData());
            }
        });
        rtm.login("rtm-" + uid, done());
        // Subscribe is issued right after login without waiting for it. Both calls use done(), so
        // a failure of either throws an AssertionError out of its callback.
        rtm.subscribe(channel, new SubscribeOptions(), done());
    }

    private void joinCalbeTro(JsonObject agora) {
        Context app = RuntimeEnvironment.getApplication();
        calbeTro = new CalbeTroEngine(app);
        calbeTro.setListener(new RoomEngine.Listener() {
            @Override public void onJoined(int selfUid) {}
            @Override public void onUserJoined(int u) { events.add("userJoined " + u); }
            @Override public void onUserLeft(int u) { events.add("userLeft " + u); }
            @Override public void onRemoteVideoReady(int u) {}
            @Override public void onRemoteMuted(int u, boolean muted) { events.add("audio " + u + (muted ? " 0" : " 2")); }
            @Override public void onSpeaking(Set<Integer> uids) {}
            @Override public void onTokenExpiring() {}
            @Override public void onConnectionLost() {}
            @Override public void onConnectionRestored() {}
            @Override public void onError(String message) {}
        });
        calbeTro.addMessageListener((from, text, fromPeer) -> heard.add(from + ": " + text));
        // The same join details are deserialized into the app's AgoraInfo model, so the engine
        // gets the fields the app itself would pass.
        calbeTro.join(GSON.fromJson(agora, RoomModels.AgoraInfo.class), false);
    }

    /** A chat message (or signal) to everyone in the room, as the app would send it. */
    void say(ChatMessage m) {
        String json = GSON.toJson(m);
        // A non-null rtm means the Agora path was taken; otherwise calbeTro is the one set up by
        // enter().
        if (rtm != null) rtm.publish(channel, json, new PublishOptions(), done());
        else calbeTro.sendMessage(json);
    }

    /** Sits on a seat (on the backend) and tells the room. */
    void take(int index) {
        synchronized (backend.state()) {
            backend.state().voice.take(backend.state().voice.room(roomId), userId, index);
        }
        // Runs only after the seat is stored on the backend, then announces the change with a
        // SIG_SEATS signal carrying no extra data.
        say(ChatMessage.signal(ChatMessage.SIG_SEATS, null));
    }

    /**
     * Substring match over every message heard. Tests pass JSON fragments such as
     * "\"sig\":\"ADMINS\"" or plain message text.
     */
    boolean heard(String part) {
        for (String h : heard) if (h.contains(part)) return true;
        return false;
    }

    /**
     * Leaves the backend room first, then closes each transport that was set up; the null checks
     * skip the path not in use.
     */
    void leave() {
        synchronized (backend.state()) {
            backend.state().voice.leave(backend.state().voice.room(roomId), userId);
        }
        if (rtc != null) rtc.leaveChannel();
        if (rtm != null) rtm.logout(done());
        if (calbeTro != null) calbeTro.leave();
    }

    /**
     * Results are ignored. A failure is turned into an AssertionError carrying the ErrorInfo text,
     * raised wherever the SDK runs the callback.
     */
    private static <T> ResultCallback<T> done() {
        return new ResultCallback<T>() {
            @Override public void onSuccess(T v) {}
            @Override public void onFailure(ErrorInfo e) { throw new AssertionError(e.toString()); }
        };
    }
}
