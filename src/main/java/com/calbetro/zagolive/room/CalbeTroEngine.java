/*
 * Runs room audio and video on an RTC SDK engine. join() creates an AppEngine with a video config
 * chosen by crowd size, starts an asynchronous channel join, then polls on the main-thread Handler
 * until the engine reports joined; markJoined() then sends queued chat and notifies the
 * RoomEngine.Listener. The two AppEventHandler instances keep the remotes, views and pendingRemote
 * maps in step, so a tile asked for with showRemoteVideo() before its user arrives is bound later
 * through attachRemote(). A second audience-only engine follows a PK partner channel and moves the
 * main engine onto the PK rung of the video ladder. Music is published by the SDK and played
 * locally by a MediaPlayer, and console params parsed by AdminParams tune codec, size, mirroring
 * and mic settings.
 */
package com.calbetro.zagolive.room;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.calbetro.rtc.AppVideoCodec;
import com.calbetro.rtc.AppVideoDegradation;
import com.calbetro.rtc.AppVideoView;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.model.RoomModels;

import io.livekit.android.renderer.TextureViewRenderer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link RoomMedia} backed by the CalbeTro RTC SDK.
 */
public class CalbeTroEngine implements RoomMedia {

    /**
     * Tag used both for Log calls and for the RtcDiag notes written through note().
     */
    private static final String TAG = "CalbeTroEngine";

    /** Stackable receiver for in-channel text messages. */
    public interface MessageListener {
        /**
         * @param fromUid  identity of the sender
         * @param text     message body
         * @param fromPeer true when it came from the PK partner's engine
         */
        void onRoomMessage(String fromUid, String text, boolean fromPeer);
    }

    /**
     * Holds the application context, so the engine, MediaPlayer and every AppVideoView are built
     * against it and not against the caller's context.
     */
    private final Context context;
    /**
     * Main-looper handler used for join polling, delayed preview retries, delayed rejoin and for
     * posting most listener callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Null before join() and after releaseEngine(); methods copy it into a local first and return
     * early when it is null.
     */
    private com.calbetro.rtc.AppEngine engine;
    private RoomEngine.Listener listener;
    /**
     * Last join payload; renewToken() writes the fresh token into it so a later rejoinWith() joins
     * with that token.
     */
    private RoomModels.AgoraInfo info;
    /**
     * Join-time video flag, already forced false in audio live mode; rejoinWith() carries it into
     * the next join.
     */
    private boolean video;
    /**
     * The user's mute choice, which outlives rejoins; it feeds startMic in join() and the
     * enableMicrophone call in setMicMuted().
     */
    private boolean micMuted;
    /** Caller intent for the camera — null = follow the join payload. */
    private Boolean cameraWish;
    /**
     * Whether the local user is in spotlight; it picks the 360p@20 rung when more than one
     * publisher is on stage and no PK peer is up.
     */
    private boolean spotlight;
    /**
     * Last camera state that was decided; the delayed preview retries in setCameraOn() check it
     * before running.
     */
    private boolean cameraOn;
    /**
     * Defaults to speaker output; pushed to the main engine once the join poll succeeds and to the
     * PK peer when it is created.
     */
    private boolean speakerOn = true;
    /**
     * Set only by markJoined(), cleared by leave() and onDisconnected(); while false,
     * sendMessage() queues and renewToken() only stores the token.
     */
    private boolean joined;
    /**
     * Raised at the start of leave() and lowered by the next join(), so onError stays quiet during
     * teardown.
     */
    private boolean leaving;
    /** Codec forced from the console params (calbetro.codec), or null. */
    private AppVideoCodec codecOverride;
    /**
     * elapsedRealtime() stamp of the last stats log line, used to log at most once every 10 s.
     */
    private long lastStatsLog;
    /**
     * Same 10 s throttle, for the per-remote stats log.
     */
    private long lastRemoteStatsLog;
    private int localAttachSeq;

    /**
     * Container given to showLocalVideo(); camera toggles and local track changes rebuild the
     * preview here. releaseEngine() clears it, so after a rejoin the UI must call showLocalVideo()
     * again.
     */
    private ViewGroup localContainer;
    private AppVideoView localView;

    /**
     * Remote users keyed by the number uidOf() parses from their identity; any non-numeric
     * identity lands on key 0.
     */
    private final Map<Integer, com.calbetro.rtc.AppRemoteUser> remotes = new HashMap<>();
    /**
     * Remote video views by uid; liveView() drops an entry once its view has left the window.
     */
    private final Map<Integer, com.calbetro.rtc.AppVideoView> views = new HashMap<>();

    /** Gaps already warned about, so each is logged only once. */
    private final Set<String> reportedGaps = new HashSet<>();

    /**
     * One stats object for the whole lifetime; onStats() overwrites its values each round and
     * stats() returns it.
     */
    private final RoomStats roomStats = new RoomStats();

    // ── Music ────────────────────────────────────────────────────────────
    /** Local playback of the current track; while it runs the SDK only publishes. */
    private MediaPlayer localMusic;
    /**
     * Percent levels given to setMusicVolume(); playout is divided by 100 for the local
     * MediaPlayer and publish always goes to the SDK.
     */
    private int musicPlayout = 100;
    private int musicPublish = 100;

    /**
     * Callbacks for the main channel; each reads the engine and listener into locals and treats a
     * 0 uid (non-numeric identity) as not reportable.
     */
    private final com.calbetro.rtc.AppEventHandler handler = new com.calbetro.rtc.AppEventHandler() {
        @Override
        public void onUserJoined(com.calbetro.rtc.AppRemoteUser user) {
            int uid = uidOf(user);
            // Stored before any binding, so showRemoteVideo() calls made from now on can attach at
            // once.
            remotes.put(uid, user);
            note("ঘরে এলো: uid=" + uid + " পরিচয়=" + user.getUid()
                    + " ছবি=" + user.getHasVideo() + " শব্দ=" + user.getHasAudio());
            // A tile may already be waiting for this uid — attach it now.
            com.calbetro.rtc.AppEngine e = engine;
            ViewGroup waiting = pendingRemote.get(uid);
            // Binds only when the engine is up, a tile was requested earlier and no
            // window-attached view exists yet for this uid.
            if (e != null && waiting != null && liveView(uid) == null) {
                attachRemote(e, user, uid, waiting);
            }
            RoomEngine.Listener l = listener;
            // The listener only ever hears about numeric uids.
            if (l != null && uid != 0) l.onUserJoined(uid);
        }

        @Override
        public void onTrackSubscribed(com.calbetro.rtc.AppRemoteUser user) {
            int uid = uidOf(user);
            remotes.put(uid, user);
            com.calbetro.rtc.AppEngine e = engine;
            ViewGroup waiting = pendingRemote.get(uid);
            note("ধারা এলো: uid=" + uid + " ছবি=" + user.getHasVideo()
                    + " শব্দ=" + user.getHasAudio()
                    + " অপেক্ষারত পর্দা=" + (waiting != null));
            // liveView() releases and forgets a cached view that has left its window, so the first
            // branch rebuilds it instead of reusing a dead view.
            com.calbetro.rtc.AppVideoView have = liveView(uid);
            if (e != null && waiting != null && have == null) {
                // First attach for this user.
                attachRemote(e, user, uid, waiting);
            } else if (e != null && have != null && user.getHasVideo()) {
                // A live view already exists — rebind it to the new track.
                have.attach(e, user);
            }
            RoomEngine.Listener l = listener;
            // Sent even when no tile is waiting, so the UI can ask for one with showRemoteVideo().
            if (l != null && uid != 0) l.onRemoteVideoReady(uid);
        }

        @Override
        public void onUserLeft(com.calbetro.rtc.AppRemoteUser user) {
            int uid = uidOf(user);
            // Clears the user, its waiting tile and its view, so the same uid returning later
            // starts from an empty state.
            remotes.remove(uid);
            pendingRemote.remove(uid);
            com.calbetro.rtc.AppVideoView view = views.remove(uid);
            if (view != null) {
                view.detach();
                view.release();
            }
            RoomEngine.Listener l = listener;
            if (l != null && uid != 0) l.onUserLeft(uid);
        }

        @Override
        public void onUserMediaChanged(com.calbetro.rtc.AppRemoteUser user,
                                       boolean video, boolean audio) {
            int uid = uidOf(user);
            // Media changes for a non-numeric identity are ignored entirely.
            if (uid == 0) return;
            note("মিডিয়া বদলালো: uid=" + uid + " ছবি=" + video + " শব্দ=" + audio);
            if (!video) {
                // Video went off: retire the view right away.
                com.calbetro.rtc.AppVideoView view = views.remove(uid);
                if (view != null) {
                    view.detach();
                    view.release();
                    dropFromParent(view);
                }
                // Resets the stall counter so rounds spent with video off never count toward
                // healing.
                stalledFor.remove(uid);
            } else {
                // Video came back: re-bind if a tile is waiting for it.
                com.calbetro.rtc.AppEngine e = engine;
                ViewGroup waiting = pendingRemote.get(uid);
                if (e != null && waiting != null && liveView(uid) == null) {
                    attachRemote(e, user, uid, waiting);
                }
            }
            RoomEngine.Listener l = listener;
            if (l == null) return;
            // Video state goes out before the audio mute, which is reported as the inverse of the
            // audio flag.
            if (video) l.onRemoteVideoReady(uid); else l.onRemoteVideoOff(uid);
            l.onRemoteMuted(uid, !audio);
        }

        @Override
        public void onFirstRemoteVideoFrame(String uid, long elapsedMs) {
            note("প্রথম frame আঁকা হলো: uid=" + uid + " · ঢোকার পর " + elapsedMs + " ms");
        }

        @Override
        public void onJoined(String identity) {
            // Posted to the main thread; markJoined() returns early when already joined, so this
            // and the join poll can both fire.
            main.post(CalbeTroEngine.this::markJoined);
        }

        @Override
        public void onSpeakerLevels(List<com.calbetro.rtc.AppSpeaker> speakers) {
            // Levels arrive as 0..1 — re-scale to Agora's 0..255.
            Set<Integer> uids = new HashSet<>();
            // Fresh collections per callback; the posted lambda owns them, so later callbacks
            // cannot change what the UI reads.
            Map<Integer, Integer> levels = new HashMap<>();
            for (com.calbetro.rtc.AppSpeaker sp : speakers) {
                int uid = uidOf(sp.getUid());
                if (uid == 0) continue;
                // Clamps to 0..1 and scales to 0..255: 0.5 gives round(127.5) = 128, 1.3 gives
                // 255, -0.1 gives 0.
                int agoraScale = Math.round(Math.max(0f, Math.min(1f, sp.getLevel())) * 255f);
                levels.put(uid, agoraScale);
                // A rounded level of 3 or more counts as speaking, which needs a raw level of at
                // least about 0.0098 (2.5 / 255).
                if (agoraScale > 2) uids.add(uid); // level > 2 = speaking
            }
            RoomEngine.Listener l = listener;
            if (l == null) return;
            // Both calls share one runnable, so the speaking set and the levels reach the UI
            // together.
            main.post(() -> {
                l.onSpeaking(uids);
                l.onSpeakerLevels(levels);
            });
        }

        @Override
        public void onReconnecting() {
            note("reconnecting… (SDK নিজে জুড়ছে, আমরা হাত দিই না)");
            RoomEngine.Listener l = listener;
            // Reconnection is left to the SDK; the engine only forwards the state to the listener.
            if (l != null) main.post(l::onReconnecting);
        }

        @Override
        public void onReconnected() {
            note("reconnected");
            RoomEngine.Listener l = listener;
            if (l != null) main.post(l::onReconnected);
        }

        @Override
        public void onVideoCodecFallback(String from, String to, String reason) {
            note("codec fallback: " + from + " -> " + to + " (" + reason + ")");
        }

        @Override
        public void onTokenWillExpire(String token) {
            note("token মেয়াদ প্রায় শেষ — server থেকে নতুন আনছি");
            RoomEngine.Listener l = listener;
            // The listener is told on the main thread; renewToken() is where the new token comes
            // back in.
            if (l != null) main.post(l::onTokenExpiring);
        }

        @Override
        public void onLocalVideoChanged() {
            // The local track was replaced — rebuild the preview onto it.
            ViewGroup container = localContainer;
            // Without an engine or a preview container there is nothing to rebuild.
            if (engine == null || container == null) return;
            note("নিজের ছবির ধারা বদলালো — নতুন পর্দায় preview");
            // force is needed because the container still holds a view bound to the old track,
            // which a non-forced attach would keep.
            main.post(() -> startLocalAttach(container, true));
        }

        @Override
        public void onRoleChanged(com.calbetro.rtc.AppRole role) {
            note("role changed by server: " + role);
        }

        @Override
        public void onStats(com.calbetro.rtc.AppStats stats) {
            // Stats are stored every round; only the log line below is throttled.
            roomStats.setFromCalbeTro(stats.getRttMs(), stats.getUploadLoss(),
                    stats.getDownloadLoss(), stats.getUploadBitrate(),
                    stats.getDownloadBitrate());
            long now = SystemClock.elapsedRealtime();
            // Example: a round 4 s after the last logged one returns here; one 10 s or more after
            // it logs and moves the stamp.
            if (now - lastStatsLog < 10_000) return;
            lastStatsLog = now;
            note("stats: rtt=" + stats.getRttMs() + "ms up=" + stats.getUploadBitrate()
                    + " down=" + stats.getDownloadBitrate()
                    + " loss up/down=" + stats.getUploadLoss() + "/" + stats.getDownloadLoss()
                    + " quality=" + stats.getQuality());
        }

        @Override
        public void onRemoteStats(List<com.calbetro.rtc.AppRemoteStats> stats) {
            // Stall healing runs on every round, before the log throttle can return.
            healStalledVideo(stats);
            long now = SystemClock.elapsedRealtime();
            if (now - lastRemoteStatsLog < 10_000) return;
            lastRemoteStatsLog = now;
            for (com.calbetro.rtc.AppRemoteStats s : stats) {
                note("remote " + s.getUid() + ": video " + s.getVideoFps() + "fps "
                        + s.getVideoWidth() + "x" + s.getVideoHeight()
                        + " freeze=" + s.getVideoFreezeCount()
                        + " lost v/a=" + s.getVideoPacketsLost() + "/" + s.getAudioPacketsLost()
                        + " jitter=" + s.getAudioJitterMs() + "ms");
            }
        }

        @Override
        public void onNetworkQuality(String uid, com.calbetro.rtc.AppNetworkQuality quality) {
            note("network " + uid + ": " + quality);
        }

        @Override
        public void onConnectionStage(com.calbetro.rtc.AppConnectionStage stage,
                                      String uid, long elapsedMs) {
            note("stage " + stage + " uid=" + uid + " " + elapsedMs + "ms");
        }

        @Override
        public void onVideoQualityChanged(com.calbetro.rtc.AppVideoQualityInfo q) {
            note("my video: " + q.getWidth() + "x" + q.getHeight() + " @" + q.getFps()
                    + " " + q.getBitrateKbps() + "kbps layer=" + q.getLayer()
                    + " reason=" + q.getReason());
        }

        @Override
        public void onMusicFinished() {
            note("music finished");
            // Stops the local MediaPlayer as well, so local playback does not outlast the SDK
            // track.
            stopLocalMusic();
        }

        @Override
        public void onDisconnected(String reason) {
            note("disconnected: " + reason);
            // The engine stays allocated until leave(); only the joined flag drops, so messages
            // queue again and token renewals only store the token.
            joined = false;
            RoomEngine.Listener l = listener;
            if (l != null) l.onConnectionLost();
        }

        @Override
        public void onMessage(com.calbetro.rtc.AppMessage message) {
            deliverMessage(message, false);
        }

        @Override
        public void onError(Throwable error) {
            // Errors caused by our own leaveChannel() are not shown.
            if (leaving) {
                Log.w(TAG, "error while leaving (not shown): " + error.getMessage());
                return;
            }
            // A Throwable without a message is reported with a generic text; fail() logs it and
            // posts onError to the listener.
            fail(error.getMessage() == null ? "CalbeTro error" : error.getMessage());
        }
    };

    /**
     * Callbacks for the PK peer engine: it only tracks users, reports peer video and forwards
     * messages with fromPeer set.
     */
    private final com.calbetro.rtc.AppEventHandler pkHandler = new com.calbetro.rtc.AppEventHandler() {
        @Override
        public void onUserJoined(com.calbetro.rtc.AppRemoteUser user) {
            pkRemotes.put(uidOf(user), user);
        }

        @Override
        public void onTrackSubscribed(com.calbetro.rtc.AppRemoteUser user) {
            int uid = uidOf(user);
            pkRemotes.put(uid, user);
            RoomEngine.PkPeerListener l = pkListener;
            // Like the main channel, a non-numeric identity is never reported to the PK listener.
            if (l != null && uid != 0) l.onPeerVideoReady(uid);
        }

        @Override
        public void onUserLeft(com.calbetro.rtc.AppRemoteUser user) {
            int uid = uidOf(user);
            pkRemotes.remove(uid);
            com.calbetro.rtc.AppVideoView view = pkViews.remove(uid);
            if (view != null) {
                view.detach();
                view.release();
            }
        }

        @Override
        public void onMessage(com.calbetro.rtc.AppMessage message) {
            deliverMessage(message, true);
        }
    };

    public CalbeTroEngine(Context context) {
        // Keeps the application context so the engine does not hold the caller's context.
        this.context = context.getApplicationContext();
    }

    @Override
    public void setListener(RoomEngine.Listener listener) {
        this.listener = listener;
    }

    /** When true the camera is never opened in any role. Set before join(). */
    private boolean audioLiveMode;

    @Override
    public void setAudioLiveMode(boolean on) {
        // join() reads this flag, so it has to be set before join() to take effect.
        this.audioLiveMode = on;
    }

    @Override
    public void join(RoomModels.AgoraInfo info, boolean video) {
        // Delegates with a single initial publisher.
        join(info, video, 1);
    }

    @Override
    public void join(RoomModels.AgoraInfo info, boolean video, int initialPublishers) {
        // Without a wsUrl the join stops here: fail() reports it and the previous engine and
        // payload are left untouched.
        if (info.wsUrl == null || info.wsUrl.isEmpty()) {
            fail("CalbeTro needs a wsUrl from the server, but none came with the join payload");
            return;
        }
        this.info = info;
        this.leaving = false;
        // Audio live mode overrides the caller's video flag, so the camera never opens in that
        // mode.
        this.video = video && !audioLiveMode;
        // wantCamera() reads this.video, so this line must follow the assignment above.
        this.cameraOn = wantCamera(info);
        // Also clears remote users, views, waiting tiles and the local preview from the previous
        // session.
        releaseEngine(); // a previous session (token renewal / rejoin) must not leak
        RtcDiag.init(context);
        // The console codec is read once per join and kept for every video config computed until
        // the next join.
        this.codecOverride = AdminParams.read(context).codec;

        // The engine is built with the MEDIA audio scenario and the crowd config; if no size is
        // pinned yet, this first config pins it.
        com.calbetro.rtc.AppEngine created = com.calbetro.rtc.AppEngine.create(
                context, info.appId, handler,
                new com.calbetro.rtc.AppEngineOptions(com.calbetro.rtc.AppAudioScenario.MEDIA, videoConfigForCrowd()));
        this.engine = created;
        // Mic tuning is applied before joining, so the first published audio already uses it.
        applyMicTuning(created);
        note("published codec: " + created.getPublishedCodec());

        // Role follows canPublish(); the mic starts only for a publisher that is not muted.
        com.calbetro.rtc.AppJoinOptions options = new com.calbetro.rtc.AppJoinOptions(
                roleOf(info), /*startCamera*/ cameraOn, /*startMic*/ info.canPublish() && !micMuted);
        created.joinChannelAsync(info.token, info.wsUrl, options);
        // joinChannelAsync returns immediately — poll for the actual join.
        awaitJoin(created, 0);
    }

    /** Polls {@code AppEngine.isJoined()}, then signals
     *  {@link RoomEngine.Listener#onJoined}. */
    private void awaitJoin(com.calbetro.rtc.AppEngine target, int attempt) {
        // Polls every 150 ms; attempts 0 through 100 give 101 polls, about 15 s before the
        // timeout.
        main.postDelayed(() -> {
            // A leave() or a new join() replaces or nulls engine, which retires this chain of
            // polls.
            if (engine != target) return; // left or rejoined meanwhile
            if (target.isJoined()) {
                markJoined();
                // The speaker route is applied only once the engine reports joined.
                target.setSpeakerphone(speakerOn);
            } else if (attempt < 100) { // ≈ 15 s before giving up
                awaitJoin(target, attempt + 1);
            } else {
                // On timeout the engine stays allocated; the listener gets onError on the main
                // thread.
                fail("Could not join the channel — timed out");
            }
        }, 150);
    }

    @Override
    public boolean isJoined() {
        // Requires both the join signal and a live engine, so it turns false right after leave()
        // releases the engine.
        return joined && engine != null;
    }

    /**
     * Only covers users of the main channel, not the PK peer.
     */
    public boolean hasRemoteUser(int uid) { return remotes.containsKey(uid); }

    @Override
    public void leave() {
        // Mark first, so errors raised by leaveChannel() are not reported.
        leaving = true;
        // Local playback stops first so nothing keeps playing after the engine is destroyed.
        stopLocalMusic();
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) {
            try {
                // A failing leaveChannel() is only logged, so releaseEngine() and the state resets
                // below still run.
                e.leaveChannel();
            } catch (Throwable t) {
                Log.w(TAG, "leaveChannel failed", t);
            }
        }
        releaseEngine();
        joined = false;
        // Clearing the pin lets the next join pick its size from the ladder again.
        pinnedHeight = 0;
        pinnedFps = 0;
        // Queued messages belong to the channel being left.
        pendingOut.clear();
    }

    /** Destroys the engine and drops every binding to it. Safe to call twice. */
    private void releaseEngine() {
        // Each view is released on its own try, so one failing view does not stop the rest of the
        // cleanup.
        for (com.calbetro.rtc.AppVideoView v : views.values()) {
            try { v.detach(); v.release(); } catch (Throwable ignored) { }
        }
        views.clear();
        remotes.clear();
        pendingRemote.clear();
        localContainer = null;
        if (localView != null) {
            try { localView.detach(); localView.release(); } catch (Throwable ignored) { }
            localView = null;
        }
        com.calbetro.rtc.AppEngine e = engine;
        // engine is nulled before destroy(), so pending join polls and callbacks see no engine.
        engine = null;
        if (e != null) {
            try { e.destroy(); } catch (Throwable t) {
                Log.w(TAG, "destroy failed", t);
            }
        }
    }

    @Override
    public boolean isPublisher() {
        // False before the first join; otherwise it follows the current payload's canPublish().
        return info != null && info.canPublish();
    }

    @Override
    public void switchRole(RoomModels.AgoraInfo info) {
        // A role already applied on the server only needs mic and camera
        // re-synced; anything else needs a fresh join.
        if (info.roleApplied && engine != null && joined) {
            // The new payload replaces the old one so isPublisher() and wantCamera() follow the
            // new role.
            this.info = info;
            reapplyMic();
            reapplyCamera();
            return;
        }
        // A full rejoin: leave() now, join() 250 ms later on the main thread.
        rejoinWith(info);
    }

    /** Whether the camera should be ON for this payload. An explicit
     *  {@link #setCameraOn} choice beats the default. */
    private boolean wantCamera(RoomModels.AgoraInfo i) {
        // A null wish means on by default. Example: video joined, publisher, setCameraOn(false)
        // earlier gives false; an audience payload gives false whatever the wish.
        return video && i.canPublish() && (cameraWish == null || cameraWish);
    }

    /** Re-syncs the camera after a role change and re-attaches the preview. */
    private void reapplyCamera() {
        com.calbetro.rtc.AppEngine e = engine;
        RoomModels.AgoraInfo i = info;
        if (e == null || i == null) return;
        boolean on = wantCamera(i);
        // Recorded before the engine call so the preview retries and later checks see the new
        // state.
        cameraOn = on;
        e.enableCamera(on);
        ViewGroup container = localContainer;
        // Only a camera that is on gets a preview; turning it off leaves the old view in place.
        if (on && container != null) startLocalAttach(container);
    }

    @Override
    public void renewToken(String token) {
        RoomModels.AgoraInfo current = info;
        if (current == null) return;
        // Keep the fresh token for any later rejoin.
        current.token = token;
        com.calbetro.rtc.AppEngine e = engine;
        // Without a joined engine there is nothing to renew in place.
        if (e == null || !joined) return;

        // Renew in place; fall back to a full rejoin if the SDK refuses.
        try {
            e.renewToken(token);
            note("token নবায়ন হলো (SDK renewToken, rejoin নয়)");
        } catch (RuntimeException ex) {
            note("renewToken ব্যর্থ, rejoin করছি: " + ex);
            // The fallback rejoin uses the payload that already holds the new token.
            rejoinWith(current);
        }
    }

    /** Leaves and joins again with {@code next}, keeping the video flag. */
    private void rejoinWith(RoomModels.AgoraInfo next) {
        // The current video flag is carried into the delayed join() so the rejoin keeps video on
        // or off as before.
        boolean wasVideo = video;
        leave();
        // The 250 ms delay lets leave() finish before a new engine is created; join() recomputes
        // camera and live-mode rules for the new payload.
        main.postDelayed(() -> join(next, wasVideo), 250);
    }

    private com.calbetro.rtc.AppRole roleOf(RoomModels.AgoraInfo i) {
        // Only two roles: any payload that may publish joins as HOST, all others as AUDIENCE.
        if (!i.canPublish()) return com.calbetro.rtc.AppRole.AUDIENCE;
        return com.calbetro.rtc.AppRole.HOST;
    }

    @Override
    public void setMicMuted(boolean muted) {
        micMuted = muted;
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) {
            // An audience member's mic always stays off whatever the flag; the flag is kept so a
            // later promotion restores the user's choice.
            e.enableMicrophone(isPublisher() && !muted);
        }
    }

    @Override
    public boolean isMicMuted() {
        return micMuted;
    }

    @Override
    public void reapplyMic() {
        // Re-pushes the stored flag, used after a role change so the mic matches the new role.
        setMicMuted(micMuted);
    }

    @Override
    public void setSpeakerOn(boolean on) {
        speakerOn = on;
        reapplySpeakerRoute();
    }

    /** Applies the speaker choice to the main engine and the PK peer engine. */
    private void reapplySpeakerRoute() {
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) {
            e.setSpeakerphone(speakerOn);
        }
        // The PK peer, when present, follows the same speaker choice.
        com.calbetro.rtc.AppEngine peer = pkEngine;
        if (peer != null) peer.setSpeakerphone(speakerOn);
    }

    @Override
    public void muteRemoteUser(int uid, boolean mute) {
        com.calbetro.rtc.AppEngine e = engine;
        // The numeric uid is turned back into the identity string, matching how uidOf() parses
        // numeric identities.
        if (e != null) e.muteRemoteUser(String.valueOf(uid), mute);
    }

    @Override
    public void setCameraOn(boolean on) {
        // The wish is kept even with no engine or no publisher role, so it shapes wantCamera() on
        // the next join or role change.
        cameraWish = on;
        cameraOn = on;
        com.calbetro.rtc.AppEngine e = engine;
        // Audience members never toggle the camera on the engine.
        if (e == null || !isPublisher()) return;
        e.enableCamera(on);
        // Attach now and retry twice later while the camera track comes up.
        ViewGroup container = localContainer;
        if (on && container != null) {
            // The first attach runs right away; the delayed ones act only if the camera is still
            // on and the same container is still in use, and a non-forced attach returns early
            // when the preview is already in place.
            startLocalAttach(container);
            main.postDelayed(() -> { if (cameraOn && container == localContainer) startLocalAttach(container); }, 800);
            main.postDelayed(() -> { if (cameraOn && container == localContainer) startLocalAttach(container); }, 2200);
        }
    }

    @Override
    public void switchCamera() {
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) e.switchCamera();
    }

    /** Beauty camera: the engine's portrait enhancement on the local camera, or none. */
    public void setBeauty(boolean on) {
        com.calbetro.rtc.AppEngine e = engine;
        // A null enhancement turns beauty off; isBeautyOn() reads the same setting back.
        if (e != null) e.setVideoEnhance(on ? com.calbetro.rtc.AppVideoEnhance.Companion.getPortrait() : null);
    }

    public boolean isBeautyOn() {
        com.calbetro.rtc.AppEngine e = engine;
        return e != null && e.getVideoEnhance() != null;
    }

    @Override
    public boolean isVideoReady() {
        // Same test as isJoined(): joined flag plus a live engine.
        return engine != null && joined;
    }

    @Override
    public void showLocalVideo(ViewGroup container) {
        // Remembered so later camera changes and track replacements can rebuild the preview in
        // this container.
        localContainer = container;
        startLocalAttach(container);
    }

    private void startLocalAttach(ViewGroup container) {
        startLocalAttach(container, false);
    }

    /**
     * Binds the local preview into the container. A no-op when the container
     * already hosts a live preview, unless {@code force} is set.
     * @param force rebuild even when the container already hosts the view
     */
    private void startLocalAttach(ViewGroup container, boolean force) {
        com.calbetro.rtc.AppEngine e = engine;
        if (e == null) return;
        com.calbetro.rtc.AppVideoView have = localView;
        // Skips the rebuild only when the current preview sits in this very container and is
        // attached to a window.
        if (!force && have != null && have.getParent() == container
                && have.isAttachedToWindow()) {
            return; // view already in place
        }
        note("নিজের পর্দা বসাচ্ছি: force=" + force
                + " আগেরটা=" + (have == null ? "নেই"
                : have.getParent() == container ? "এই ঘরেই"
                : "অন্য ঘরে")
                + " ঘর=" + container.getClass().getSimpleName()
                + " window=" + container.isAttachedToWindow());
        // freshViewIn() empties the container first, so the old view leaves it when it is the same
        // container; dropFromParent() covers an old view living elsewhere.
        com.calbetro.rtc.AppVideoView view = freshViewIn(container);
        localView = view;
        if (have != null) { have.detach(); have.release(); dropFromParent(have); }
        view.attachLocal(e);
        // Mirroring is chosen from the console params with remote set to false.
        applyMirror(view, false);
        probeLocal(view, container);
    }

    /**
     * Watches the preview renderer for 1.5 s after the bind and logs whether
     * a frame arrived, along with the view and container state.
     */
    private void probeLocal(com.calbetro.rtc.AppVideoView view, ViewGroup container) {
        // A one-element array lets the frame listener lambda set the flag.
        boolean[] gotFrame = new boolean[1];
        TextureViewRenderer found = null;
        // Searches the view's children for the renderer; if several match, the last one wins.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof TextureViewRenderer) {
                found = (TextureViewRenderer) view.getChildAt(i);
            }
        }
        final TextureViewRenderer renderer = found;
        final livekit.org.webrtc.EglRenderer.FrameListener fl =
                bitmap -> gotFrame[0] = true;
        if (renderer != null) {
            try {
                // A failure to register is only logged; the delayed report still runs and then
                // shows frame=false.
                renderer.addFrameListener(fl, 0f);
            } catch (Throwable t) {
                Log.w(TAG, "probe fl", t);
            }
        }
        // After 1.5 s the listener is removed and one diagnostic line records frame, size,
        // visibility and parent state.
        main.postDelayed(() -> {
            if (renderer != null) {
                try { renderer.removeFrameListener(fl); } catch (Throwable ignored) { }
            }
            note("নিজের পর্দা ১.৫s পরে: frame=" + gotFrame[0]
                    + " rendering=" + view.isRendering()
                    + " view=" + view.getWidth() + "x" + view.getHeight()
                    + " renderer=" + (renderer == null ? "নেই"
                        : renderer.getWidth() + "x" + renderer.getHeight()
                          + " shown=" + renderer.isShown()
                          + " alpha=" + renderer.getAlpha())
                    + " ঘর=" + container.getWidth() + "x" + container.getHeight()
                    + " vis=" + container.getVisibility()
                    + " shown=" + container.isShown()
                    + " parent==ঘর=" + (view.getParent() == container)
                    + " window=" + view.isAttachedToWindow());
        }, 1500);
    }

    @Override
    public void showRemoteVideo(ViewGroup container, int uid, boolean big) {
        // The container is recorded first, so onUserJoined, onTrackSubscribed or
        // onUserMediaChanged can bind it if the user is not known yet.
        pendingRemote.put(uid, container);
        com.calbetro.rtc.AppEngine e = engine;
        com.calbetro.rtc.AppRemoteUser user = remotes.get(uid);
        // With no engine or no user the tile stays pending; one of the user callbacks binds it
        // later.
        if (e == null || user == null) return; // deferred until the user arrives
        attachRemote(e, user, uid, container);
    }

    /**
     * The single place a remote video is wired: create → bind → mirror.
     */
    private void attachRemote(com.calbetro.rtc.AppEngine e,
                              com.calbetro.rtc.AppRemoteUser user,
                              int uid, ViewGroup container) {
        com.calbetro.rtc.AppVideoView have = liveView(uid);
        // A live view already in this container is kept, so repeated calls do not rebuild the
        // tile.
        if (have != null && have.getParent() == container) return;
        com.calbetro.rtc.AppVideoView view = freshViewIn(container);
        // The new view replaces any older one for this uid, and the old one is detached, released
        // and taken out of its parent.
        com.calbetro.rtc.AppVideoView old = views.put(uid, view);
        if (old != null) { old.detach(); old.release(); dropFromParent(old); }
        view.attach(e, user);
        // Remote views get the remote branch of the mirror setting.
        applyMirror(view, true);
    }

    /**
     * Mirror mode from the console params (calbetro.mirror):
     * sdk (default) | all | remote | none.
     */
    private void applyMirror(com.calbetro.rtc.AppVideoView view, boolean remote) {
        // Params are read on every call, so a console change applies to the next view built.
        String mode = AdminParams.read(context).mirror;
        if ("none".equals(mode)) {
            view.setMirror(false);
        } else if ("all".equals(mode)) {
            view.setMirror(true);
        } else if ("remote".equals(mode)) {
            view.setMirror(remote);
        } else {
            // Any value other than the three named ones, the default sdk included, leaves
            // mirroring to the SDK.
            view.resetMirror(); // "sdk" — leave it to the SDK
        }
    }

    /** Removes {@code v} from its parent, if it has one. */
    private static void dropFromParent(View v) {
        ViewParent p = v.getParent();
        if (p instanceof ViewGroup) ((ViewGroup) p).removeView(v);
    }

    /**
     * The cached remote view for {@code uid} if it is still attached to a
     * window; a detached one is released and forgotten.
     */
    private com.calbetro.rtc.AppVideoView liveView(int uid) {
        com.calbetro.rtc.AppVideoView v = views.get(uid);
        if (v == null) return null;
        // A view still in a window is returned as it is; a detached one is released, removed from
        // its parent and forgotten.
        if (v.isAttachedToWindow()) return v;
        views.remove(uid);
        v.release();
        dropFromParent(v);
        return null;
    }

    @Override
    public void showRemoteVideoBig(ViewGroup container, int uid) {
        // Delegates with the big flag set.
        showRemoteVideo(container, uid, /* big */ true);
    }

    @Override
    public void setRemoteQuality(int uid, boolean high) {
        com.calbetro.rtc.AppEngine e = engine;
        if (e == null) return;
        // Quality is requested by the string form of the numeric uid.
        e.setRemoteVideoQuality(String.valueOf(uid),
                high ? com.calbetro.rtc.AppRemoteQuality.HIGH
                     : com.calbetro.rtc.AppRemoteQuality.LOW);
    }

    @Override
    public void setSpotlight(boolean own) {
        // An unchanged value returns early, so no video config is pushed.
        if (spotlight == own) return;
        spotlight = own;
        applyVideoConfig();
    }

    /** The uid currently in spotlight, or 0. */
    private int spotlightUid;

    @Override
    public void setSpotlightUser(int agoraUid) {
        com.calbetro.rtc.AppEngine e = engine;
        int previous = spotlightUid;
        spotlightUid = agoraUid;
        // The uid is recorded even without an engine, but quality requests are only sent while one
        // exists.
        if (e == null) return;
        // Promote the spotlighted uid to HIGH and drop the one it replaced.
        if (previous != 0 && previous != agoraUid) {
            e.setRemoteVideoQuality(String.valueOf(previous),
                    com.calbetro.rtc.AppRemoteQuality.MEDIUM);
        }
        if (agoraUid != 0) {
            // Passing 0 clears the spotlight: the previous uid is lowered and nothing is raised.
            e.setRemoteVideoQuality(String.valueOf(agoraUid),
                    com.calbetro.rtc.AppRemoteQuality.HIGH);
        }
    }

    @Override
    public void setStageCrowd(int publishers) {
        // Counts below 1 are clamped: 0 or -3 becomes 1, the solo rung.
        int next = Math.max(publishers, 1);
        if (next == crowd) return;
        // An unchanged crowd returns above, so the SDK is only reconfigured when the rung may
        // move.
        crowd = next;
        applyVideoConfig();
    }

    /** Pushes videoConfigForCrowd() to the SDK if the engine is up. */
    private void applyVideoConfig() {
        com.calbetro.rtc.AppEngine e = engine;
        if (e == null) return;
        com.calbetro.rtc.AppVideoConfig c = videoConfigForCrowd();
        note("setVideoConfig: " + c.getHeight() + "p@" + c.getFps()
                + " " + (c.getMaxBitrate() / 1000) + "kbps simulcast=" + c.getSimulcast()
                + " codec=" + c.getCodec()
                + " (crowd=" + crowd + " spotlight=" + spotlight + " pk=" + (pkEngine != null) + ")");
        // The pushed config passes through the size pin, so after the first config only bitrate,
        // simulcast, codec and degradation change.
        e.setVideoConfig(c);
    }

    // Size pin: the height/fps of the first config is kept for every later
    // recompute until leave(). 0 = not pinned yet.
    private int pinnedHeight, pinnedFps;

    /** {@link #rawVideoConfigForCrowd} with the size pin applied. */
    private com.calbetro.rtc.AppVideoConfig videoConfigForCrowd() {
        com.calbetro.rtc.AppVideoConfig c = rawVideoConfigForCrowd();
        // Example: join solo with hardware VP8 pins 720p@30; a later crowd of 3 yields 360p@15 at
        // 350 kbps, which is rebuilt as 720p@30 at 350 kbps.
        if (pinnedHeight > 0) {
            if (c.getHeight() != pinnedHeight || c.getFps() != pinnedFps) {
                c = new com.calbetro.rtc.AppVideoConfig(pinnedHeight, pinnedFps, c.getMaxBitrate(),
                        c.getSimulcast(), c.getCodec(), c.getDegradation());
            }
        } else {
            // The first config computed after join or leave() sets the pin.
            pinnedHeight = c.getHeight();
            pinnedFps = c.getFps();
            note("video size pinned " + pinnedHeight + "p@" + pinnedFps
                    + " (leave() পর্যন্ত)");
        }
        return c;
    }

    /** The crowd ladder with codec choice and console overrides applied. The
     *  "office" profile (calbetro.profile) replaces it with one fixed rung. */
    private com.calbetro.rtc.AppVideoConfig rawVideoConfigForCrowd() {
        com.calbetro.rtc.AppVideoConfig c = crowdVideoConfig();
        // Without a hardware VP8 encoder, force VP8 unless the console chose a codec.
        com.calbetro.rtc.AppVideoCodec codec = codecOverride;
        // With a hardware VP8 encoder and no console codec, codec stays null and the config below
        // uses AUTO.
        if (codec == null && !hasHardwareVp8()) codec = AppVideoCodec.VP8;
        // The office profile returns its fixed rung before any other console override is looked
        // at.
        if ("office".equals(AdminParams.read(context).profile)) {
            note("video profile=office (720p@30 auto-bitrate simulcast AUTO)");
            return new com.calbetro.rtc.AppVideoConfig(720, 30, 0, true);
        }
        // Starts from the ladder values; degradation defaults to AUTO.
        int h = c.getHeight(), fps = c.getFps(), bitrate = c.getMaxBitrate();
        com.calbetro.rtc.AppVideoDegradation degrade = AppVideoDegradation.AUTO;
        // Console size overrides apply only to a solo publisher outside PK.
        if (crowd <= 1 && pkEngine == null) {
            AdminParams p = AdminParams.read(context);
            if (p.height > 0) h = p.height;
            if (p.fps > 0) fps = p.fps;
            // Example: calbetro.kbps=900 gives 900000 bits per second.
            if (p.kbps > 0) bitrate = kbps(p.kbps);
            if (p.degrade != null) degrade = p.degrade;
        }
        return new com.calbetro.rtc.AppVideoConfig(h, fps, bitrate, c.getSimulcast(),
                codec != null ? codec : AppVideoCodec.AUTO, degrade);
    }

    /** The size ladder: PK, solo, spotlight, small crowd, large crowd. */
    private com.calbetro.rtc.AppVideoConfig crowdVideoConfig() {
        // Every rung except the large-crowd ones is richer with a hardware VP8 encoder; simulcast
        // is on only when it is present.
        boolean hw = hasHardwareVp8();
        if (pkEngine != null) {
            // PK rung: 540p@24 at 1200 kbps with hardware, otherwise 360p@24 at 700 kbps.
            return hw ? new com.calbetro.rtc.AppVideoConfig(540, 24, kbps(1200), true)
                      : new com.calbetro.rtc.AppVideoConfig(360, 24, kbps(700), false);
        }
        if (crowd <= 1) {
            // Solo rung: 720p@30 at 2000 kbps with hardware, otherwise 540p@30 at 1400 kbps.
            return hw ? new com.calbetro.rtc.AppVideoConfig(720, 30, kbps(2000), true)
                      : new com.calbetro.rtc.AppVideoConfig(540, 30, kbps(1400), false);
        }
        if (spotlight) {
            // Spotlight is checked only when more than one publisher is on stage.
            return new com.calbetro.rtc.AppVideoConfig(360, 20, kbps(500), hw);
        }
        if (crowd <= 4) {
            // Example: crowd 3 gives 360p@15 at 350 kbps; crowd 6 falls through to 180 kbps.
            return new com.calbetro.rtc.AppVideoConfig(360, 15, kbps(350), hw);
        }
        return new com.calbetro.rtc.AppVideoConfig(360, 15, kbps(180), hw);
    }

    /** Noise suppression and mic gain from the console params. */
    private void applyMicTuning(com.calbetro.rtc.AppEngine e) {
        AdminParams p = AdminParams.read(context);
        // Clamps the gain to 50..400; the default 200 stays as is, 20 becomes 50 and 900 becomes
        // 400.
        int gain = Math.max(50, Math.min(400, p.gain));
        boolean ns = p.ns;
        e.setNoiseSuppression(ns);
        // With the mic-gain API, recording volume stays at 100 and the gain goes through
        // setMicGain; otherwise the gain becomes the recording volume.
        if (p.micGainApi) {
            e.setRecordingVolume(100);
            e.setMicGain(gain);
            note("mic tuning: micGain(API)=" + gain + " ns=" + ns);
        } else {
            e.setRecordingVolume(gain);
            note("mic tuning: recordGain=" + gain + " ns=" + ns
                    + " (setMicGain বন্ধ — SDK bug)");
        }
    }

    /** Number of publishers on stage, at least 1. */
    private int crowd = 1;
    /** Consecutive stats rounds each remote has shown 0 fps while on screen. */
    private final Map<Integer, Integer> stalledFor = new HashMap<>();

    /** Kilobits per second to bits per second. */
    private static int kbps(int k) { return k * 1000; }

    /**
     * Every diagnostic line goes through RtcDiag under this class's tag.
     */
    private static void note(String message) { RtcDiag.note(TAG, message); }

    /**
     * Self-heal for a remote that is subscribed and on screen but decoding
     * nothing: re-attach the view on the 2nd stalled round, resubscribe on
     * the 4th and every 8th round after.
     */
    private void healStalledVideo(List<com.calbetro.rtc.AppRemoteStats> stats) {
        // Called once per remote stats round, so the counters below count rounds, not seconds.
        com.calbetro.rtc.AppEngine e = engine;
        if (e == null) return;
        for (com.calbetro.rtc.AppRemoteStats s : stats) {
            int uid = uidOf(s.getUid());
            com.calbetro.rtc.AppRemoteUser user = remotes.get(uid);
            com.calbetro.rtc.AppVideoView view = liveView(uid);
            // On screen means a live view that is shown and has a non-zero size.
            boolean shown = view != null && view.isShown()
                    && view.getWidth() > 0 && view.getHeight() > 0;
            // Any round with frames, no video, no user or no visible view resets the counter, so
            // only consecutive stalled rounds add up.
            if (user == null || !user.getHasVideo() || !shown
                    || s.getVideoFps() > 0) {
                stalledFor.remove(uid);
                continue;
            }
            // Example: rounds 1 and 3 do nothing, round 2 re-attaches, rounds 4, 12, 20, 28
            // resubscribe.
            int n = (stalledFor.containsKey(uid) ? stalledFor.get(uid) : 0) + 1;
            stalledFor.put(uid, n);
            if (n == 2) {
                note("ছবি আটকে: uid=" + uid + " (০ fps, পর্দা দেখা যাচ্ছে) — পর্দা আবার জুড়ছি");
                view.attach(e, user);
            } else if (n == 4 || (n > 4 && (n - 4) % 8 == 0)) {
                note("ছবি আটকে: uid=" + uid + " — ধারা ছেড়ে আবার নিচ্ছি (resubscribe)");
                // If resubscribing fails, a plain re-attach is tried instead.
                if (!resubscribeVideo(user)) view.attach(e, user);
            }
        }
    }

    /** Drops and re-takes a remote's video; false if that failed. */
    private boolean resubscribeVideo(com.calbetro.rtc.AppRemoteUser user) {
        com.calbetro.rtc.AppEngine e = engine;
        if (e == null) return false;
        try {
            // Called with its audio flag false; any throw is logged and reported as false.
            e.resubscribe(user.getUid(), /*audio*/ false);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "resubscribe failed", t);
            return false;
        }
    }

    /** Cached for the process — the codec list query is done once. */
    private static Boolean hardwareVp8;

    /** True when the device has a non-software VP8 encoder. */
    private static boolean hasHardwareVp8() {
        // Process-wide cache: the first answer, even one caused by a failed query, holds for the
        // whole process.
        if (hardwareVp8 != null) return hardwareVp8;
        boolean found = false;
        try {
            for (android.media.MediaCodecInfo info :
                    new android.media.MediaCodecList(
                            android.media.MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                String name = info.getName().toLowerCase(java.util.Locale.US);
                // Encoders whose names start with these software prefixes are skipped, so only
                // other encoders count.
                if (name.startsWith("c2.android.") || name.startsWith("omx.google.")) continue;
                for (String type : info.getSupportedTypes()) {
                    // Matches the VP8 MIME type in any letter case.
                    if ("video/x-vnd.on2.vp8".equalsIgnoreCase(type)) found = true;
                }
            }
        } catch (Throwable t) {
            // Codec list unreadable: treat as no hardware VP8.
        }
        hardwareVp8 = found;
        note("hardware VP8 encoder: " + found);
        return found;
    }

    /** Empties {@code container} and adds a fresh {@link com.calbetro.rtc.AppVideoView}. */
    private com.calbetro.rtc.AppVideoView freshViewIn(ViewGroup container) {
        // Clearing the container first means each container hosts a single video view.
        container.removeAllViews();
        com.calbetro.rtc.AppVideoView view = new com.calbetro.rtc.AppVideoView(context);
        container.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    @Override
    public void playMusic(String filePath) {
        com.calbetro.rtc.AppEngine e = engine;
        if (e == null) return;
        // The SDK plays the track for publishing, and the local player below provides what the
        // user hears.
        e.playMusic(filePath);
        startLocalMusic(filePath);
    }

    /** Plays the file locally through MediaPlayer while the SDK only publishes
     *  it; on failure the SDK's own playout is restored. */
    private void startLocalMusic(String filePath) {
        // Any previous local player is stopped before a new one starts.
        stopLocalMusic();
        com.calbetro.rtc.AppEngine e = engine;
        // Silences SDK playout so the track is not heard twice while publish keeps its level.
        if (e != null) e.setMusicVolume(0, musicPublish);
        try {
            MediaPlayer p = new MediaPlayer();
            p.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());
            p.setDataSource(filePath);
            p.setOnPreparedListener(mp -> {
                // A player replaced or stopped before it finished preparing must not start.
                if (localMusic != mp) return;
                applyLocalMusicVolume();
                com.calbetro.rtc.AppEngine now = engine;
                // Example: if the SDK is already 2 s in, the local player seeks to 2000 ms; 300 ms
                // or less starts from the beginning.
                int at = now == null ? 0 : now.getMusicPosition();
                // Catch up with where the SDK already is.
                if (at > 300) mp.seekTo(at);
                mp.start();
            });
            p.setOnErrorListener((mp, what, extra) -> {
                // On a player error, local playback is dropped and SDK playout returns to the
                // stored level.
                Log.w(TAG, "local music failed what=" + what + " — back to SDK playout");
                stopLocalMusic();
                com.calbetro.rtc.AppEngine now = engine;
                if (now != null) now.setMusicVolume(musicPlayout, musicPublish);
                return true;
            });
            localMusic = p;
            // Preparing is asynchronous; playback begins in the prepared listener above.
            p.prepareAsync();
        } catch (Throwable t) {
            Log.w(TAG, "local music could not start", t);
            localMusic = null;
            // Any setup failure also restores SDK playout, so the music stays audible.
            if (e != null) e.setMusicVolume(musicPlayout, musicPublish);
        }
    }

    private void applyLocalMusicVolume() {
        MediaPlayer p = localMusic;
        if (p == null) return;
        // Percent to player volume, clamped: 40 gives 0.4, 150 gives 1.0, -5 gives 0.
        float v = Math.max(0f, Math.min(1f, musicPlayout / 100f));
        try { p.setVolume(v, v); } catch (Throwable ignored) { }
    }

    private void stopLocalMusic() {
        MediaPlayer p = localMusic;
        // The field is cleared first, so prepared callbacks of this player see it is no longer
        // current.
        localMusic = null;
        if (p == null) return;
        try { p.stop(); } catch (Throwable ignored) { }
        try { p.release(); } catch (Throwable ignored) { }
    }

    @Override
    public void pauseMusic() {
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) e.pauseMusic();
        try {
            // Pauses the local player only while it is playing.
            if (localMusic != null && localMusic.isPlaying()) localMusic.pause();
        } catch (Throwable ignored) { }
    }

    @Override
    public void resumeMusic() {
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) e.resumeMusic();
        try {
            if (localMusic != null) {
                // Seeks the local player to the SDK's position before restarting it, so both stay
                // in step.
                if (e != null) localMusic.seekTo(e.getMusicPosition());
                localMusic.start();
            }
        } catch (Throwable ignored) { }
    }

    @Override
    public void stopMusic() {
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) e.stopMusic();
        stopLocalMusic();
    }

    @Override
    public void setMusicVolume(int playout, int publish) {
        com.calbetro.rtc.AppEngine e = engine;
        musicPlayout = playout;
        musicPublish = publish;
        // While local playback runs, the SDK's own playout stays silent.
        if (e != null) e.setMusicVolume(localMusic != null ? 0 : playout, publish);
        applyLocalMusicVolume();
    }

    @Override
    public int musicPosition() {
        com.calbetro.rtc.AppEngine e = engine;
        // Position and duration come from the SDK, 0 when there is no engine.
        return e == null ? 0 : e.getMusicPosition();
    }

    @Override
    public int musicDuration() {
        com.calbetro.rtc.AppEngine e = engine;
        return e == null ? 0 : e.getMusicDuration();
    }

    @Override
    public void seekMusic(int ms) {
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null) e.seekMusic(ms);
        try {
            // The local player seeks to the same position as the SDK.
            if (localMusic != null) localMusic.seekTo(ms);
        } catch (Throwable ignored) { }
    }

    // ── Remote rendering ─────────────────────────────────────────────────
    /** Containers waiting for their remote user. */
    private final Map<Integer, ViewGroup> pendingRemote = new HashMap<>();

    /**
     * Empty string before any join payload.
     */
    public String myIdentity() { return info == null ? "" : String.valueOf(info.uid); }

    /** Outgoing messages queued until the channel is joined. */
    private final java.util.List<String> pendingOut = new java.util.ArrayList<>();

    /**
     * Copy-on-write, so listeners can be added or removed while a message is being delivered.
     */
    private final CopyOnWriteArrayList<MessageListener> messageListeners = new CopyOnWriteArrayList<>();

    public void sendMessage(String text) {
        com.calbetro.rtc.AppEngine e = engine;
        if (e != null && joined) {
            e.sendMessage(text);
            return;
        }
        // Not joined yet: queue (at most 20) for flushPending().
        if (pendingOut.size() < 20) pendingOut.add(text);
    }

    public void addMessageListener(MessageListener l) {
        // Null and duplicate listeners are ignored.
        if (l == null || messageListeners.contains(l)) return;
        messageListeners.add(l);
    }

    public void removeMessageListener(MessageListener l) {
        if (l != null) messageListeners.remove(l);
    }

    /** Adds rather than replaces, same as {@link #addMessageListener}. */
    public void setMessageListener(MessageListener l) { addMessageListener(l); }

    private void deliverMessage(com.calbetro.rtc.AppMessage message, boolean fromPeer) {
        String text = message.getText();
        // Messages with no text or no sender are dropped before any listener sees them.
        if (text == null) return;
        com.calbetro.rtc.AppRemoteUser from = message.getFrom();
        if (from == null) return;
        String uid = from.getUid();
        // Every registered listener gets the sender's raw identity string, not the parsed uid.
        for (MessageListener l : messageListeners) l.onRoomMessage(uid, text, fromPeer);
    }

    private int uidOf(com.calbetro.rtc.AppRemoteUser user) {
        return uidOf(user.getUid());
    }

    /** Numeric uid from an identity string; 0 when it is not a number. */
    private int uidOf(String identity) {
        if (identity == null) return 0;
        // Trims first: " 42 " gives 42, "abc" gives 0, and a number too big for an int gives 0.
        try { return Integer.parseInt(identity.trim()); } catch (NumberFormatException e) { return 0; }
    }

    @Override
    public RoomStats stats() {
        return roomStats;
    }

    /** A control with no CalbeTro 0.3.2 equivalent — logged once per control. */
    private void gap(String what, String consequence) {
        if (reportedGaps.add(what)) {
            Log.w(TAG, "CalbeTro RTC 0.3.2 has no " + what + " — " + consequence);
        }
    }

    private void fail(String message) {
        // Logs at once and posts onError on the main thread when a listener is set.
        Log.e(TAG, message);
        RoomEngine.Listener l = listener;
        if (l != null) main.post(() -> l.onError(message));
    }

    /** Marks the channel joined once, flushes queued messages and notifies. */
    void markJoined() {
        // Returns early when already joined, so the poll and the onJoined callback report the join
        // once.
        if (joined) return;
        joined = true;
        // Queued messages are sent before the listener hears of the join.
        flushPending();
        RoomModels.AgoraInfo i = info;
        RoomEngine.Listener l = listener;
        if (l != null && i != null) {
            l.onJoined(i.uid);
        }
    }

    /** PK peer: a second AppEngine joined as AUDIENCE so it never publishes. */
    private com.calbetro.rtc.AppEngine pkEngine;
    /**
     * Listener for the peer channel, cleared by leavePkPeer().
     */
    private RoomEngine.PkPeerListener pkListener;
    /**
     * Peer users keyed by uidOf(); showPkPeerVideo() can only bind users already here.
     */
    private final Map<Integer, com.calbetro.rtc.AppRemoteUser> pkRemotes = new HashMap<>();
    private final Map<Integer, com.calbetro.rtc.AppVideoView> pkViews = new HashMap<>();

    @Override
    public boolean isPkPeerJoined() {
        // True from a successful joinPkPeer() until leavePkPeer(); it does not wait for the peer's
        // join to finish.
        return pkEngine != null;
    }

    /**
     * Builds the audience engine for the PK peer and joins it.
     *
     * @return false when it could not start
     */
    @Override
    public boolean joinPkPeer(String token, String channelName, int uid, String wsUrl,
                              RoomEngine.PkPeerListener listener) {
        RoomModels.AgoraInfo current = info;
        // A peer can only start after a main join payload, whose appId it reuses.
        if (current == null) return false;
        if (wsUrl == null || wsUrl.isEmpty()) {
            Log.w(TAG, "PK peer join skipped — server sent no wsUrl");
            return false;
        }

        // Any earlier peer and its views are torn down first.
        leavePkPeer();
        pkListener = listener;
        try {
            com.calbetro.rtc.AppEngine peer = com.calbetro.rtc.AppEngine.create(
                    context, current.appId, pkHandler,
                    new com.calbetro.rtc.AppEngineOptions(com.calbetro.rtc.AppAudioScenario.MEDIA, videoConfigForCrowd()));
            // Stored before applyVideoConfig() so the ladder sees a PK peer and picks the PK rung.
            pkEngine = peer;
            // An AUDIENCE peer publishes nothing — mic and camera stay down.
            peer.joinChannelAsync(token, wsUrl,
                    new com.calbetro.rtc.AppJoinOptions(com.calbetro.rtc.AppRole.AUDIENCE, /*startCamera*/ false, /*startMic*/ false));
            // The PK rung of the ladder now applies to the main engine.
            applyVideoConfig();
            peer.setSpeakerphone(speakerOn);
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "PK peer join failed", t);
            // On failure the peer is forgotten, so isPkPeerJoined() reports false.
            pkEngine = null;
            return false;
        }
    }

    @Override
    public void leavePkPeer() {
        // Each peer view is released on its own try, so one failure does not stop the cleanup.
        for (com.calbetro.rtc.AppVideoView v : pkViews.values()) {
            try { v.detach(); v.release(); } catch (Throwable ignored) { }
        }
        pkViews.clear(); pkRemotes.clear();
        pkListener = null;
        com.calbetro.rtc.AppEngine peer = pkEngine;
        // Cleared before applyVideoConfig() so the ladder leaves the PK rung.
        pkEngine = null;
        // Back off the PK rung on the main engine.
        if (peer != null) applyVideoConfig();
        if (peer != null) {
            // A failing leave or destroy is only logged; the peer state is already cleared.
            try { peer.leaveChannel(); peer.destroy(); }
            catch (Throwable t) { Log.w(TAG, "PK peer leave failed", t); }
        }
    }

    @Override
    public void showPkPeerVideo(ViewGroup container, int uid) {
        com.calbetro.rtc.AppEngine peer = pkEngine;
        com.calbetro.rtc.AppRemoteUser user = pkRemotes.get(uid);
        // Unlike the main channel there is no waiting list: a call before the peer user is known
        // does nothing.
        if (peer == null || user == null) return;
        com.calbetro.rtc.AppVideoView view = freshViewIn(container);
        // The new view replaces any older one for this uid, and the old one is detached and
        // released.
        com.calbetro.rtc.AppVideoView old = pkViews.put(uid, view);
        if (old != null) { old.detach(); old.release(); }
        view.attach(peer, user);
    }

    /** Sends the messages queued before the join landed. */
    private void flushPending() {
        com.calbetro.rtc.AppEngine e = engine;
        // Nothing is sent without an engine; the queue is left for a later flush.
        if (e == null || pendingOut.isEmpty()) return;
        for (String body : pendingOut) {
            // A failing message is logged and the rest are still sent; the whole queue is cleared
            // afterwards.
            try { e.sendMessage(body); } catch (Throwable t) { Log.w(TAG, "queued message failed", t); }
        }
        pendingOut.clear();
    }

    /** Tuning read from the console's audio params, one {@code key=value} per line. */
    private static final class AdminParams {
        /**
         * Defaults used when a key is absent: codec and degradation null, size fields 0 for unset,
         * gain 200, noise suppression and mic-gain API on, mirror sdk.
         */
        AppVideoCodec codec;
        AppVideoDegradation degrade;
        int fps;
        int height;
        int kbps;
        String profile;
        int gain = 200;
        boolean ns = true;
        boolean micGainApi = true;
        String mirror = "sdk";

        /** Anything unreadable leaves the remaining values at their defaults. */
        static AdminParams read(Context context) {
            AdminParams out = new AdminParams();
            try {
                // Params are read fresh on every call, so console edits apply to the next config
                // or view built.
                String raw = AppConfigManager.get(context).audio().params;
                if (raw == null) return out;
                for (String line : raw.split("\n")) {
                    // Lines are lowercased, so keys and values match in any case; the value is
                    // everything after the first '='.
                    String p = line.trim().toLowerCase(Locale.US);
                    String v = p.contains("=") ? p.substring(p.indexOf('=') + 1).trim() : "";
                    if (p.startsWith("calbetro.recordgain=")) {
                        // A bad number throws to the outer catch, which also skips every later
                        // line: "calbetro.height=abc" leaves all following keys at their defaults.
                        out.gain = Integer.parseInt(v);
                    } else if (p.startsWith("calbetro.ns=")) {
                        // Only the exact value off disables these switches; any other value keeps
                        // them on.
                        out.ns = !"off".equals(v);
                    } else if (p.startsWith("calbetro.micgain=")) {
                        out.micGainApi = !"off".equals(v);
                    } else if (p.startsWith("calbetro.mirror=")) {
                        out.mirror = v;
                    } else if (p.startsWith("calbetro.height=")) {
                        out.height = Integer.parseInt(v);
                    } else if (p.startsWith("calbetro.fps=")) {
                        out.fps = Integer.parseInt(v);
                    } else if (p.startsWith("calbetro.kbps=")) {
                        out.kbps = Integer.parseInt(v);
                    } else if (p.startsWith("calbetro.profile=")) {
                        out.profile = v;
                    } else if (p.startsWith("calbetro.degrade=")) {
                        if ("resolution".equals(v)) {
                            out.degrade = AppVideoDegradation.KEEP_RESOLUTION;
                        } else if ("framerate".equals(v)) {
                            out.degrade = AppVideoDegradation.KEEP_FRAMERATE;
                        } else if ("balanced".equals(v)) {
                            out.degrade = AppVideoDegradation.BALANCED;
                        } else {
                            // Unknown values reset the degradation to null, so a later line can
                            // clear an earlier one.
                            out.degrade = null;
                        }
                    } else if (p.startsWith("calbetro.codec=")) {
                        if ("vp8".equals(v)) {
                            out.codec = AppVideoCodec.VP8;
                        } else if ("h264".equals(v)) {
                            out.codec = AppVideoCodec.H264;
                        } else {
                            // Unknown values reset the codec to null, and the config then falls
                            // back to VP8 without a hardware encoder or to AUTO.
                            out.codec = null;
                        }
                    }
                }
            } catch (Throwable ignored) { }
            return out;
        }
    }

}
