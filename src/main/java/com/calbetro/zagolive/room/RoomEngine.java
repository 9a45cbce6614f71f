package com.calbetro.zagolive.room;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.model.RoomModels;

import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ClientRoleOptions;
import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcConnection;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.RtcEngineConfig;
import io.agora.rtc2.RtcEngineEx;
import io.agora.rtc2.video.CameraCapturerConfiguration;
import io.agora.rtc2.video.LowLightEnhanceOptions;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VideoEncoderConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One wrapper around Agora RTC. A room uses it in one of two ways:
 *
 *   • join(info, video)  →  VOICE mode (video=false) or VIDEO GO LIVE (video=true, audio included)
 *
 * All rooms share one process-wide Agora engine; native callbacks are routed to the
 * RoomEngine that joined most recently.
 */
public class RoomEngine implements RoomMedia {

    /**
     * Every callback is delivered on the main thread, and none is delivered after leave().
     */
    public interface Listener {
        void onJoined(int selfUid);
        void onUserJoined(int uid);
        void onUserLeft(int uid);
        void onRemoteVideoReady(int uid);   // a remote user's video track is live - bind it now
        default void onRemoteVideoOff(int uid) {} // a remote user's camera went off (audio may still play)
        void onSpeaking(Set<Integer> uids);
        /** Fires when a remote peer's audio stops or resumes. */
        default void onRemoteMuted(int uid, boolean muted) {}
        /** Per-speaker level (Agora's volume scale), fired on each volume-indication tick
         *  while anyone is audible, plus once when the room falls silent. */
        default void onSpeakerLevels(java.util.Map<Integer, Integer> uidToVolume) {}
        void onTokenExpiring();
        void onConnectionLost();
        void onConnectionRestored();
        default void onReconnecting() {}
        default void onReconnected() {}
        void onError(String message);
    }

    private static final String TAG = "RoomEngine";
    // AINS mode passed to setAINSMode.
    private static final int AINS_BALANCED = 0;
    // The one Agora engine in this whole process, shared by every room that joins.
    @SuppressLint("StaticFieldLeak") // applicationContext only - no Activity is ever pinned
    private static RtcEngine sharedEngine;
    private static String sharedAppId;
    // Which RoomEngine currently receives the shared engine's native callbacks.
    private static final Object ENGINE_LOCK = new Object();
    @SuppressLint("StaticFieldLeak") private static RoomEngine currentOwner;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Thermal-status callback (null when not watching). Held as Object so the field's type
     *  does not depend on the API 29 listener interface. */
    private Object thermalListener;

    /**
     * Non-null only between join and leave(). Many methods return early when it is null.
     */
    private RtcEngine engine;
    private Listener listener;
    private boolean joined = false;
    private boolean video = false;   // voice room = false, video room = true
    /** Audio-only room that still adapts its audio setup to the stage crowd. */
    private boolean audioLive = false;
    /** How many devices are publishing. 1 = solo. */
    private int crowd = 1;
    /** Currently allowed to publish (broadcaster role). */
    private boolean publisher = false;

    /** Lightens the encoder while the device reports moderate-or-worse thermal status (Android 10+). */
    private void watchThermal() {
        // Below API 29 there is no thermal listener, so the encoder never lightens for heat there.
        // A second call while a listener is already held does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || thermalListener != null) return;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            PowerManager.OnThermalStatusChangedListener l = status -> {
                boolean hot = status >= PowerManager.THERMAL_STATUS_MODERATE;
                // Only a change between hot and not hot reconfigures the encoder. Steps within
                // either band are ignored.
                if (hot == thermalHot) return;
                thermalHot = hot;
                Log.i(TAG, "thermal " + (hot ? "HOT - lighter video" : "ok - restore"));
                applyEncoder();
            };
            pm.addThermalStatusListener(l);
            thermalListener = l;
        } catch (Exception ignored) {}
    }

    private void unwatchThermal() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || thermalListener == null) return;
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null)
                pm.removeThermalStatusListener(
                        (PowerManager.OnThermalStatusChangedListener) thermalListener);
        } catch (Exception ignored) {}
        thermalListener = null;
        // Clearing the flag here means the next join starts with the full encoder.
        thermalHot = false;
    }
    private boolean musicOn = false; // a backing track is being mixed in
    /** The audio scenario/profile we last asked the engine for, so identical settings
     *  are not re-asserted on every change. */
    private int appliedScenario = -1;
    private int appliedProfile = -1;

    /** Rolling SDK metrics for the dev overlay. */
    public final RoomStats stats = new RoomStats();

    private final Set<Integer> speaking = new HashSet<>();
    // Local (uid 0) and remote speakers report on SEPARATE callbacks, so each keeps its own set
    // and the displayed speaker set is their union, republished on change.
    private final Set<Integer> localSpeaking = new HashSet<>();
    private final Set<Integer> remoteSpeaking = new HashSet<>();
    // Per-speaker loudness from the last indication tick (cleared on each fire) - fed to onSpeakerLevels.
    private final java.util.Map<Integer, Integer> localLevels = new java.util.HashMap<>();
    private final java.util.Map<Integer, Integer> remoteLevels = new java.util.HashMap<>();
    private boolean levelsWereLive;

    private boolean micMuted = false;
    /** Last *requested* speakerphone state. Does NOT track measured routing. */
    private boolean wantSpeaker = true;
    /** Remote uids whose audio this room muted locally. */
    private final Set<Integer> mutedRemotes = new HashSet<>();
    /** Remote uid currently given the higher render priority (0 = none). */
    private int spotlightUid;

    // ── Secondary PK-peer connection ────────────────────────────────
    // A PK battle renders the opponent's stream through a second rtc connection that joins
    // the peer's channel as an audience.
    public interface PkPeerListener { void onPeerVideoReady(int uid); }
    private RtcConnection pkConnection;
    private PkPeerListener pkPeerListener;
    private final IRtcEngineEventHandler pkPeerHandler = new IRtcEngineEventHandler() {
        @Override public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            if (state == Constants.REMOTE_VIDEO_STATE_DECODING) {
                // The listener is read once, so leavePkPeer clearing the field cannot cause a null
                // call on the main thread.
                PkPeerListener l = pkPeerListener;
                if (l != null) main.post(() -> l.onPeerVideoReady(uid));
            }
        }
    };

    // Per-room handling of the shared engine's callbacks (SHARED_HANDLER forwards here).
    private final IRtcEngineEventHandler handler = new IRtcEngineEventHandler() {
        @Override public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            joined = true;
            // The route is forced to the loudspeaker right away and again after 600 ms.
            RoomEngine.this.reassertSpeaker(0); RoomEngine.this.reassertSpeaker(600);
            RoomEngine.this.post(l -> l.onJoined(uid));
        }
        @Override public void onAudioRouteChanged(int routing) {
            if (routing == 1) RoomEngine.this.reassertSpeaker(0);   // 1 = earpiece
        }
        @Override public void onUserJoined(int uid, int elapsed) {
            RoomEngine.this.post(l -> l.onUserJoined(uid));
        }
        @Override public void onUserOffline(int uid, int reason) {
            speaking.remove(uid);
            RoomEngine.this.post(l -> l.onUserLeft(uid));
        }
        @Override public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            Log.d(TAG, "remote video uid=" + uid + " state=" + state + " reason=" + reason);
            if (state == 2) RoomEngine.this.post(l -> l.onRemoteVideoReady(uid));   // decoding
            // stopped because the remote user turned the camera off
            if (state == 0 && reason == 5) RoomEngine.this.post(l -> l.onRemoteVideoOff(uid));
        }
        @Override public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            boolean muted = state == 0;   // 0 = stopped
            RoomEngine.this.post(l -> l.onRemoteMuted(uid, muted));
        }
        @Override public void onLocalVideoStateChanged(Constants.VideoSourceType src, int state, int err) {
            Log.d(TAG, "local video state=" + state + " error=" + err);
        }
        // Agora reports local and remote volumes on separate ticks. A tick is treated as the local
        // report when any entry carries uid 0, and only that side's set and levels are rebuilt.
        // For example, a local tick {0:40} and a remote tick {7:3, 9:60} leave localSpeaking
        // {myUid} and remoteSpeaking {9}.
        @Override public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int totalVolume) {
            if (speakers == null) return;
            // The local report carries uid 0.
            boolean localReport = false;
            for (AudioVolumeInfo s : speakers) {
                if (s.uid == 0) { localReport = true; break; }
            }
            Set<Integer> bucket = localReport ? localSpeaking : remoteSpeaking;
            Map<Integer, Integer> levelBucket = localReport ? localLevels : remoteLevels;
            bucket.clear();
            levelBucket.clear();
            for (AudioVolumeInfo s : speakers) {
                // Uid 0 is mapped to the uid this room joined with, so listeners see the local
                // user under the same id as everyone else.
                int uid = s.uid == 0 ? myUid : s.uid;
                // Volumes of 5 or below count as silence. In the example above, uid 7 at volume 3
                // is dropped from both the speaking set and the level map.
                if (s.volume > 5) {
                    bucket.add(uid);
                    levelBucket.put(uid, s.volume);
                }
            }
            Map<Integer, Integer> levels = new HashMap<>(localLevels);
            levels.putAll(remoteLevels);
            // Levels go out while anyone is audible, plus one empty map on the first tick after
            // everyone falls quiet. After that, silent ticks send nothing until someone speaks
            // again.
            if (!levels.isEmpty() || levelsWereLive) {
                levelsWereLive = !levels.isEmpty();
                RoomEngine.this.post(l -> l.onSpeakerLevels(levels));
            }
            // The shown speaker set is the union of both sides. With the example it is {myUid, 9},
            // and it is published only when it differs from the last one sent.
            Set<Integer> now = new HashSet<>(localSpeaking);
            now.addAll(remoteSpeaking);
            if (now.equals(speaking)) return;
            speaking.clear();
            speaking.addAll(now);
            // The listener gets its own copy, so later ticks that rebuild these sets cannot change
            // what it holds.
            RoomEngine.this.post(l -> l.onSpeaking(new HashSet<>(now)));
        }
        @Override public void onTokenPrivilegeWillExpire(String token) {
            // Three triggers lead to onTokenExpiring: a token about to expire, a token request,
            // and error 110. The listener is expected to call renewToken for each of them.
            RoomEngine.this.post(Listener::onTokenExpiring);
        }
        @Override public void onRequestToken() {
            RoomEngine.this.post(Listener::onTokenExpiring);
        }
        @Override public void onConnectionLost() {
            RoomEngine.this.post(Listener::onConnectionLost);
        }
        @Override public void onConnectionStateChanged(int state, int reason) {
            // Any report of the connected state is forwarded, so a listener can receive
            // onConnectionRestored without a prior loss.
            if (state == 3) RoomEngine.this.post(Listener::onConnectionRestored);   // 3 = connected
        }
        @Override public void onError(int err) {
            Log.e(TAG, "Agora error " + err);
            if (err == 110) RoomEngine.this.post(Listener::onTokenExpiring);   // 110 = invalid token
        }
    };

    @Override public boolean isPkPeerJoined() { return pkConnection != null; }

    /** Join the peer's channel as a plain audience through a SECOND rtc connection, so their
     *  stream renders whatever its uid. Leaves any previous peer connection first. */
    @Override public boolean joinPkPeer(String token, String channelName, int uid,
                                         String wsUrl, PkPeerListener listener) {
        if (engine == null) return false;
        // Only one peer connection exists at a time. An earlier one is left before a new one is
        // joined.
        leavePkPeer();
        // The listener is set before joining so a decoding report that arrives during the join is
        // not missed. It is cleared again if the join fails.
        pkPeerListener = listener;
        try {
            ChannelMediaOptions opts = new ChannelMediaOptions();
            opts.autoSubscribeAudio = true;
            opts.autoSubscribeVideo = true;
            opts.clientRoleType = Constants.CLIENT_ROLE_AUDIENCE;
            opts.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
            opts.publishMicrophoneTrack = false;
            opts.publishCameraTrack = false;

            RtcConnection conn = new RtcConnection(channelName, uid);
            int r = ((RtcEngineEx) engine).joinChannelEx(token, conn, opts, pkPeerHandler);
            if (r == Constants.ERR_OK) {
                Log.i(TAG, "PK peer join → " + channelName + " uid=" + uid);
                pkConnection = conn;
                return true;
            }
            Log.w(TAG, "PK peer join failed: " + r);
        } catch (Exception e) {
            Log.w(TAG, "PK peer join error: " + e.getMessage());
        }
        pkPeerListener = null; // don't leave a dead callback behind
        return false;
    }

    @Override public void leavePkPeer() {
        RtcConnection conn = pkConnection;
        // The fields are cleared before leaving, so a second call or a throw from leaveChannelEx
        // still leaves isPkPeerJoined() false.
        pkConnection = null;
        pkPeerListener = null;
        if (conn == null || engine == null) return;
        try {
            ((RtcEngineEx) engine).leaveChannelEx(conn);
        } catch (Exception ignored) {}
    }

    @Override public void showPkPeerVideo(ViewGroup into, int uid) {
        if (engine == null || pkConnection == null) return;
        try {
            View v = videoSurface();
            into.removeAllViews();
            into.addView(v);
            ((RtcEngineEx) engine).setupRemoteVideoEx(
                    new VideoCanvas(v, Constants.RENDER_MODE_HIDDEN, uid), pkConnection);
        } catch (Exception e) {
            Log.w(TAG, "PK peer video error: " + e.getMessage());
        }
    }
    private boolean thermalHot;
    private boolean lowlightDropped; // auto low-light turned off after the encoder fps proved too low
    private int lowFpsStreak;
    private boolean soloHdOn;    // currently streaming the solo-HD encoder
    private boolean hdStruggling; // 720p/30 was not sustained: fell back to 15fps
    private boolean spotlight;   // this device is the focused tile → hand it the better share
    /**
     * Set from AgoraInfo on join. It replaces uid 0 in volume reports.
     */
    private int myUid;

    public RoomEngine(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override public void setAudioLiveMode(boolean on) { this.audioLive = on; }

    @Override public RoomStats stats() { return stats; }

    @Override public void setListener(Listener l) { this.listener = l; }

    /** Join the channel with a single expected publisher. */
    @Override public void join(RoomModels.AgoraInfo info, boolean video) {
        join(info, video, 1);
    }

    /** Join with the crowd already known, so the stage is sized before the first frames move. */
    @Override public void join(RoomModels.AgoraInfo info, boolean video, int initialPublishers) {
        this.video = video;
        this.publisher = info.canPublish();
        myUid = info.uid;
        // A count of 0 or below is raised to 1, so the stage starts as solo.
        crowd = Math.max(initialPublishers, 1);
        // Any throw here must surface, otherwise the room opens with no audio and no error.
        try {
            engine = acquire(info.appId);
            if (engine == null) return; // acquire() already reported the failure
            // The shared engine outlives us, so forget what was last asserted.
            appliedScenario = -1;
            appliedProfile = -1;
            engine.setChannelProfile(Constants.CHANNEL_PROFILE_LIVE_BROADCASTING);
            if (video) {
                applyAudioForCrowd();
                applyPlaybackGain();
                engine.adjustRecordingSignalVolume(100);
            } else if (audioLive) {
                applyAudioForCrowd();
                engine.adjustRecordingSignalVolume(100);
            } else {
                setScenario(5);
                setProfile(5);
            }
            // Volumes are reported every 1000 ms with smoothing 3 and local voice detection on.
            // These ticks drive onAudioVolumeIndication.
            engine.enableAudioVolumeIndication(1000, 3, true);
            // Always render remote audio on the loudspeaker.
            engine.setDefaultAudioRoutetoSpeakerphone(true);
            engine.setEnableSpeakerphone(true);
            try {
                engine.setRemoteSubscribeFallbackOption(
                        Constants.StreamFallbackOptions.STREAM_FALLBACK_OPTION_AUDIO_ONLY);
            } catch (Exception ignored) {}
            // Lower join latency ("Instant Media Rendering"); must run before join.
            try { engine.enableInstantMediaRendering(); } catch (Exception ignored) {}
            applyAudioParams();
            ChannelMediaOptions opts;
            if (video) {
                engine.enableVideo();
                watchThermal();
                soloHdOn = true; // the shared engine may still carry a solo-HD encoder
                applyEncoder();
                applyPictureQuality();
                // Only a publisher alone on stage captures at 720p/30.
                if (publisher && crowd <= 1) applySoloCapture();
                if (publisher) {
                    try { engine.startPreview(); } catch (Exception ignored) {}
                }
            } else {
                engine.disableVideo();
            }

            opts = new ChannelMediaOptions();
            opts.autoSubscribeAudio = true;     // always hear the room
            opts.autoSubscribeVideo = video;    // voice never needs peer video
            opts.channelProfile = Constants.CHANNEL_PROFILE_LIVE_BROADCASTING;
            // This also gates local mic and camera capture on the engine before the join, so an
            // audience member never opens the mic.
            applyRole(opts);

            // A negative result is reported through the listener. A throw from the SDK is caught
            // below and reported the same way.
            int rc = engine.joinChannel(info.token, info.channelName, info.uid, opts);
            if (rc < 0) fail("Could not join the room (" + rc + ")");
        } catch (Exception e) {
            fail("Voice engine failed: " + e.getMessage());
        }
    }

    /**
     * Routes the shared engine's native callbacks to whichever room currently owns the engine.
     */
    private static final IRtcEngineEventHandler SHARED_HANDLER = new IRtcEngineEventHandler() {
        // Every native callback looks up the owner under ENGINE_LOCK at the moment it arrives. A
        // room that has been replaced or has left receives nothing more.
        private RoomEngine owner() {
            synchronized (ENGINE_LOCK) { return currentOwner; }
        }
        @Override public void onJoinChannelSuccess(String ch, int uid, int elapsed) {
            Log.i("AGORA_JOIN", "channel=" + ch + " uid=" + uid + " appId=" + sharedAppId);
            RoomEngine e = owner(); if (e != null) e.handler.onJoinChannelSuccess(ch, uid, elapsed);
        }
        @Override public void onFirstLocalAudioFramePublished(int elapsed) {
            Log.i("AGORA_MIC", "first local AUDIO published after " + elapsed + "ms");
        }
        @Override public void onAudioRouteChanged(int routing) {
            RoomEngine e = owner(); if (e != null) e.handler.onAudioRouteChanged(routing);
        }
        @Override public void onUserJoined(int uid, int elapsed) {
            RoomEngine e = owner(); if (e != null) e.handler.onUserJoined(uid, elapsed);
        }
        @Override public void onUserOffline(int uid, int reason) {
            RoomEngine e = owner(); if (e == null) return;
            // Stats for the departed uid are dropped before the room is told the user left.
            e.stats.forget(uid);
            e.handler.onUserOffline(uid, reason);
        }
        @Override public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
            RoomEngine e = owner(); if (e != null) e.handler.onRemoteVideoStateChanged(uid, state, reason, elapsed);
        }
        @Override public void onRemoteAudioStateChanged(int uid, int state, int reason, int elapsed) {
            RoomEngine e = owner(); if (e != null) e.handler.onRemoteAudioStateChanged(uid, state, reason, elapsed);
        }
        @Override public void onLocalVideoStateChanged(Constants.VideoSourceType src, int state, int err) {
            RoomEngine e = owner(); if (e != null) e.handler.onLocalVideoStateChanged(src, state, err);
        }
        @Override public void onAudioVolumeIndication(AudioVolumeInfo[] speakers, int total) {
            RoomEngine e = owner(); if (e != null) e.handler.onAudioVolumeIndication(speakers, total);
        }
        @Override public void onTokenPrivilegeWillExpire(String token) {
            RoomEngine e = owner(); if (e != null) e.handler.onTokenPrivilegeWillExpire(token);
        }
        @Override public void onRequestToken() {
            RoomEngine e = owner(); if (e != null) e.handler.onRequestToken();
        }
        @Override public void onConnectionLost() {
            RoomEngine e = owner(); if (e != null) e.handler.onConnectionLost();
        }
        @Override public void onConnectionStateChanged(int state, int reason) {
            RoomEngine e = owner(); if (e != null) e.handler.onConnectionStateChanged(state, reason);
        }
        @Override public void onError(int err) {
            RoomEngine e = owner(); if (e != null) e.handler.onError(err);
        }
        // ── QoS statistics → the dev overlay ────────────────────────
        @Override public void onRtcStats(RtcStats s) {
            RoomEngine e = owner(); if (e == null || s == null) return;
            e.stats.onRtc((int) Math.round(s.cpuAppUsage), (int) Math.round(s.cpuTotalUsage),
                    s.txKBitRate, s.rxKBitRate, s.txVideoKBitRate, s.rxVideoKBitRate,
                    s.txAudioKBitRate, s.rxAudioKBitRate, s.lastmileDelay);
        }
        @Override public void onNetworkQuality(int uid, int tx, int rx) {
            // Network quality for remote uids is ignored.
            RoomEngine e = owner(); if (e == null || uid != 0) return; // local link only
            e.stats.onNetwork(tx, rx);
        }
        @Override public void onLocalVideoStats(Constants.VideoSourceType src, LocalVideoStats s) {
            RoomEngine e = owner(); if (e == null || s == null) return;
            e.stats.onLocalVideo(s.sentBitrate, s.encoderOutputFrameRate, s.targetBitrate,
                    s.encodedFrameWidth, s.encodedFrameHeight);
            int encFps = s.encoderOutputFrameRate;
            e.main.post(() -> e.watchSoloFps(encFps));
        }
        @Override public void onLocalAudioStats(LocalAudioStats s) {
            RoomEngine e = owner(); if (e == null || s == null) return;
            e.stats.onLocalAudio(s.sentBitrate);
        }
        @Override public void onRemoteVideoStats(RemoteVideoStats s) {
            RoomEngine e = owner(); if (e == null || s == null) return;
            e.stats.onRemoteVideo(s.uid, s.receivedBitrate, s.decoderOutputFrameRate,
                    s.width, s.height, s.frozenRate, s.rxStreamType);
        }
        @Override public void onRemoteAudioStats(RemoteAudioStats s) {
            RoomEngine e = owner(); if (e == null || s == null) return;
            e.stats.onRemoteAudio(s.uid, s.receivedBitrate, s.audioLossRate, s.frozenRate, s.mosValue, s.jitterBufferDelay);
        }
    };

    /** The one Agora engine this process uses - created on first call, then shared. */
    private RtcEngine acquire(String appId) {
        synchronized (ENGINE_LOCK) {
            // A different appId destroys the engine and clears ownership, so the room that was
            // using it loses its callbacks. The same appId keeps the existing engine.
            if (sharedEngine != null && !appId.equals(sharedAppId)) {
                // Credentials changed: drop the old engine.
                RtcEngine.destroy();
                sharedEngine = null; sharedAppId = null; currentOwner = null;
            }
            if (sharedEngine == null) {
                try {
                    RtcEngineConfig cfg = new RtcEngineConfig();
                    cfg.mContext = context;
                    cfg.mAppId = appId;
                    cfg.mEventHandler = SHARED_HANDLER;
                    sharedEngine = RtcEngine.create(cfg);
                    sharedAppId = appId;
                } catch (Exception e) {
                    fail("Voice engine could not start: " + e.getMessage());
                    return null;
                }
            }
            // The newest join takes callback routing from any earlier room. The earlier room's
            // releaseShared then sees it is no longer the owner and returns without leaving the
            // channel or stopping capture.
            currentOwner = this;   // new joins take over native-callback routing
            return sharedEngine;
        }
    }

    /** End only what this room started; the engine itself survives for the next join. */
    private void releaseShared() {
        synchronized (ENGINE_LOCK) {
            // Only the owning room may stop mixing, capture and the channel. A room that was
            // replaced by a newer join returns here and leaves the shared engine untouched.
            if (currentOwner != this) return;   // never tear down somebody else's session
            currentOwner = null;                // native callbacks drop until the next join
            if (sharedEngine == null) return;
            try {
                sharedEngine.stopAudioMixing();
                // Lift every remote-audio mute this room applied.
                clearRemoteMutes();
                // Capture is stopped before leaving the channel. The engine itself is kept for the
                // next join.
                sharedEngine.enableLocalAudio(false);
                if (video) {
                    sharedEngine.enableLocalVideo(false);
                    sharedEngine.stopPreview();
                }
                sharedEngine.leaveChannel();
            } catch (Exception ignored) {}
        }
    }

    /** Encoder configuration for the current crowd, focus and thermal state. */
    private VideoEncoderConfiguration videoConfig() {
        if (crowd <= 1) return soloHdConfig();
        // When hot, the bitrate is cut to 70% in integer math, with a floor of 120. For example, a
        // crowd of 5 gives 180*7/10 = 126 kbps, and a spotlit tile gives 500*7/10 = 350 kbps.
        VideoEncoderConfiguration cfg = new VideoEncoderConfiguration(
                sizeForCrowd(),
                thermalHot ? VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_10
                           : VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                thermalHot ? Math.max(bitrateForCrowd() * 7 / 10, 120) : bitrateForCrowd(),
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        cfg.degradationPrefer =
                VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_QUALITY;
        return cfg;
    }

    /** 720p solo publisher target: 30fps/1400kbps, or 15fps/1000kbps while hot or after
     *  the encoder failed to sustain 30fps. */
    private VideoEncoderConfiguration soloHdConfig() {
        boolean lowFps = thermalHot || hdStruggling;
        VideoEncoderConfiguration cfg = new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_1280x720,
                lowFps ? VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15
                       : VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_30,
                lowFps ? 1000 : 1400,
                VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
        cfg.degradationPrefer = VideoEncoderConfiguration.DEGRADATION_PREFERENCE.MAINTAIN_BALANCED;
        try { cfg.advanceOptions.compressionPreference =
                VideoEncoderConfiguration.COMPRESSION_PREFERENCE.PREFER_QUALITY; } catch (Throwable ignored) {}
        return cfg;
    }

    /** 640x360/15fps stage with the SDK's default bitrate, used when leaving the solo-HD encoder. */
    private VideoEncoderConfiguration smallStageDefault() {
        return new VideoEncoderConfiguration(
                VideoEncoderConfiguration.VD_640x360,
                VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15,
                0, VideoEncoderConfiguration.ORIENTATION_MODE.ORIENTATION_MODE_ADAPTIVE);
    }

    /** Encoder framerate watchdog (onLocalVideoStats). Three consecutive readings below 20fps on the
     *  solo-HD stage first turn auto low-light off, and on a repeat fall back to 15fps. A 0 reading
     *  is ignored. */
    private void watchSoloFps(int encFps) {
        // Any state outside the solo HD publisher stage resets the streak, so readings taken
        // during a crowd or while hot never count toward a downgrade.
        if (!soloHdOn || hdStruggling || thermalHot || crowd > 1 || !publisher) { lowFpsStreak = 0; return; }
        if (encFps <= 0 || encFps >= 20) { lowFpsStreak = 0; return; }
        // The streak needs three low readings in a row, and one reading of 0 or of 20 and above
        // restarts it. For example, 18, 17, 19 turns low-light off. A later 18, 16, 15 drops the
        // encoder to 15fps.
        if (++lowFpsStreak < 3) return;
        lowFpsStreak = 0;
        if (!lowlightDropped) {
            lowlightDropped = true;
            Log.w(TAG, "fps=" + encFps + " -> low-light off");
            applyPictureQuality();
            return;
        }
        hdStruggling = true;
        Log.w(TAG, "720p/30 not sustained (fps=" + encFps + ") -> 15fps");
        applyEncoder();
    }

    private int bitrateForCrowd() {
        if (crowd <= 1) return 900;
        if (spotlight)  return 500;   // the focused speaker gets more headroom
        if (crowd <= 4) return 350;
        return 180;
    }
    private VideoEncoderConfiguration.VideoDimensions sizeForCrowd() {
        if (crowd <= 1) return VideoEncoderConfiguration.VD_960x540;
        if (spotlight)  return VideoEncoderConfiguration.VD_640x360;
        if (crowd <= 4) return VideoEncoderConfiguration.VD_480x360;
        return new VideoEncoderConfiguration.VideoDimensions(240, 320);
    }

    /** Capture 720p/30 for the solo publisher, following the encoder's aspect ratio. */
    private void applySoloCapture() {
        try {
            CameraCapturerConfiguration cc = new CameraCapturerConfiguration(
                    new CameraCapturerConfiguration.CaptureFormat(1280, 720, 30));
            cc.followEncodeDimensionRatio = true;
            engine.setCameraCapturerConfiguration(cc);
        } catch (Throwable ignored) {}
    }

    /** 15fps camera capture a little larger than the crowd's encoder size. */
    private void applyCameraCapture() {
        if (engine == null || !video) return;
        VideoEncoderConfiguration.VideoDimensions encode = sizeForCrowd();
        try {
            engine.setCameraCapturerConfiguration(new CameraCapturerConfiguration(
                    new CameraCapturerConfiguration.CaptureFormat(
                            Math.round(encode.width * 1.34f), Math.round(encode.height * 1.34f), 15)));
        } catch (Exception ignored) {}
    }

    /** Live-show video scenario for a solo stage, and auto low-light enhancement only while
     *  solo and not yet dropped by the fps watchdog. */
    private void applyPictureQuality() {
        if (engine == null || !video) return;
        boolean le = (crowd <= 1) && !lowlightDropped;
        try {
            if (crowd <= 1) engine.setVideoScenario(Constants.VideoScenario.APPLICATION_SCENARIO_LIVESHOW);
        } catch (Throwable ignored) {}
        try {
            int rc = engine.setLowlightEnhanceOptions(le, new LowLightEnhanceOptions(0, 1));
            Log.i(TAG, "lowlight auto=" + le + " rc=" + rc);
        } catch (Throwable ignored) {}
    }

    /** Audio setup for the room's current crowd: configured scenario, default profile, playback
     *  gain, and AI noise suppression only for a crowd of 2..ainsMaxPeople. */
    private void applyAudioForCrowd() {
        if (engine == null || (!video && !audioLive)) return;
        boolean solo = crowd <= 1;
        setScenario(scenarioFromConfig());
        setProfile(0);
        applyPlaybackGain();
        try {
            int ainsMax = AppConfigManager.get(context).audio().ainsMaxPeople;
            // AI noise suppression is on only for 2 to ainsMaxPeople publishers. It stays off when
            // solo, and whenever ainsMaxPeople is below 2.
            engine.setAINSMode(!solo && crowd <= ainsMax, AINS_BALANCED);
        } catch (Exception ignored) {}
        reassertSpeaker(0); reassertSpeaker(400); reassertSpeaker(1500);
    }

    /** Audio scenario named in the app config (MEETING / CHATROOM), otherwise 3. */
    private int scenarioFromConfig() {
        String name = AppConfigManager.get(context).audio().scenario;
        if (name == null) return 3;
        // The name is trimmed and upper-cased, so " meeting " maps to 8. A null or unknown name
        // gives 3.
        switch (name.trim().toUpperCase(Locale.ROOT)) {
            case "MEETING":
                return 8;
            case "CHATROOM":
                return 5;
            default:
                return 3;
        }
    }

    /** Passes each line of the configured audio params to the engine, skipping app-private keys. */
    private void applyAudioParams() {
        if (engine == null) return;
        String raw = AppConfigManager.get(context).audio().params;
        if (raw == null || raw.trim().isEmpty()) return;
        // Each line is sent as a separate parameter string after trimming, which also strips a
        // trailing \r. A line that fails is logged, and the remaining lines are still applied.
        for (String line : raw.split("\n")) {
            String p = line.trim();
            if (p.isEmpty() || p.startsWith("calbetro.")) continue;
            try {
                int r = engine.setParameters(p);
                Log.i("RoomAudio", "param " + p + " → " + r);
            } catch (Exception e) {
                Log.w("RoomAudio", "bad param " + p);
            }
        }
    }

    private void setScenario(int scenario) {
        // A value equal to the cached one is skipped, so repeated crowd changes do not re-apply
        // the same scenario.
        if (engine == null || appliedScenario == scenario) return;
        engine.setAudioScenario(scenario);
        appliedScenario = scenario;
    }

    private void setProfile(int profile) {
        if (engine == null || appliedProfile == profile) return;
        engine.setAudioProfile(profile);
        appliedProfile = profile;
    }

    public void setBroadcaster(boolean broadcaster) {
        // Before join only the wanted role is recorded. The join applies it through applyRole.
        if (engine == null) { publisher = broadcaster; return; }
        if (publisher == broadcaster) return;          // no-op when the role already matches
        publisher = broadcaster;
        ClientRoleOptions role = new ClientRoleOptions();
        role.audienceLatencyLevel = 2;
        engine.setClientRole(broadcaster ? Constants.CLIENT_ROLE_BROADCASTER
                                         : Constants.CLIENT_ROLE_AUDIENCE, role);
        ChannelMediaOptions m = new ChannelMediaOptions();
        // Keep hearing the room in either role.
        m.autoSubscribeAudio = true;
        applyRole(m);
        engine.updateChannelMediaOptions(m);
        if (broadcaster) {
            // Cycle local capture so the newly seated mic starts cleanly.
            engine.enableLocalAudio(false);
            engine.enableLocalAudio(!micMuted);
        }
        reassertSpeaker(0); reassertSpeaker(400); reassertSpeaker(1500);
        Log.d(TAG, "voice role → " + (broadcaster ? "BROADCASTER" : "AUDIENCE"));
    }

    @Override public boolean isPublisher() { return publisher; }

    /** Re-apply the broadcaster/audience role together with a fresh token on the still-joined channel. */
    @Override public void switchRole(RoomModels.AgoraInfo info) {
        if (engine == null) return;
        publisher = info.canPublish();
        // The token is renewed before the role changes, so the new role is requested with the
        // fresh credentials. Unlike setBroadcaster, this always re-applies the role, even when it
        // has not changed.
        engine.renewToken(info.token);
        ClientRoleOptions role = new ClientRoleOptions();
        role.audienceLatencyLevel = 2;
        engine.setClientRole(publisher ? Constants.CLIENT_ROLE_BROADCASTER
                                         : Constants.CLIENT_ROLE_AUDIENCE, role);
        ChannelMediaOptions m = new ChannelMediaOptions();
        applyRole(m);
        engine.updateChannelMediaOptions(m);
        reassertSpeaker(0); reassertSpeaker(400); reassertSpeaker(1500);   // never land on the earpiece
        if (video && publisher) {
            engine.enableLocalVideo(true); engine.muteLocalVideoStream(false); engine.startPreview();
        }
        Log.d(TAG, "role → " + (publisher?"publisher":"audience")
                + " | video=" + video + " | uid=" + info.uid);
    }

    /** Refresh the channel token without leaving. */
    @Override public void renewToken(String newToken) { if (engine != null) engine.renewToken(newToken); }

    /** Apply the local microphone mute; a publisher that unmutes also republishes the mic track. */
    @Override public void setMicMuted(boolean muted) {
        micMuted = muted;
        if (engine == null) return;
        engine.muteLocalAudioStream(muted);
        // Capture runs only for an unmuted publisher. An audience member who unmutes still has the
        // mic off.
        engine.enableLocalAudio(publisher && !muted);
        if (publisher && !muted) {
            ChannelMediaOptions o = new ChannelMediaOptions();
            o.publishMicrophoneTrack = true;
            engine.updateChannelMediaOptions(o);
        }
    }

    @Override public boolean isMicMuted() { return micMuted; }

    @Override public void setSpeakerOn(boolean on) {
        wantSpeaker = on;   // remember the request
        if (engine != null) engine.setEnableSpeakerphone(on);
    }

    /** Re-route output to the loudspeaker after a delay, if the speaker is wanted. */
    private void reassertSpeaker(long afterMs) {
        // The engine and wantSpeaker are read when the runnable runs, not when it is posted. A
        // delayed repeat after leave() or setSpeakerOn(false) does nothing.
        Runnable r = () -> {
            if (engine == null || !wantSpeaker) return;
            engine.setDefaultAudioRoutetoSpeakerphone(true);
            engine.setEnableSpeakerphone(true);
        };
        if (afterMs <= 0) main.post(r); else main.postDelayed(r, afterMs);
    }

    /** Re-assert a publisher's mic capture and publish state, then the loudspeaker route. */
    @Override public void reapplyMic() {
        if (engine == null || !publisher) return;
        engine.enableLocalAudio(!micMuted);
        ChannelMediaOptions o = new ChannelMediaOptions();
        o.publishMicrophoneTrack = !micMuted;
        engine.updateChannelMediaOptions(o);
        reassertSpeaker(0); reassertSpeaker(400);
    }

    @Override public void muteRemoteUser(int uid, boolean muted) {
        if (engine == null) return;
        engine.muteRemoteAudioStream(uid, muted);
        // Mutes are remembered because the shared engine outlives this room. releaseShared lifts
        // them so the next room does not start with remote users silenced.
        if (muted) mutedRemotes.add(uid); else mutedRemotes.remove(uid);
    }

    private void clearRemoteMutes() {
        if (engine == null) { mutedRemotes.clear(); return; }
        for (Integer uid : mutedRemotes) {
            try { engine.muteRemoteAudioStream(uid, false); } catch (Exception ignored) {}
        }
        mutedRemotes.clear();
        spotlightUid = 0;
    }

    @Override public void setCameraOn(boolean on) {
        if (engine != null && video) engine.enableLocalVideo(on);
    }

    @Override public void switchCamera() {
        if (engine != null && video) engine.switchCamera();
    }

    @Override public void showRemoteVideoBig(ViewGroup container, int uid) { showRemote(container, uid, true); }

    @Override public boolean isJoined() { return joined; }

    @Override public void leave() {
        // The order matters. The peer connection must be left while engine is still set, because
        // leavePkPeer returns early without an engine. Clearing listener makes post() drop every
        // callback already queued.
        unwatchThermal();
        joined = false;
        speaking.clear();
        appliedScenario = -1; appliedProfile = -1;   // the shared engine outlives us
        musicOn = false;
        leavePkPeer();                           // drop the secondary PK-peer connection
        releaseShared();                         // stops mixing, leaves, and powers the camera off
        // From here on every public method is a no-op until the next join.
        engine = null;
        listener = null;
    }

    // ─── internals ──────────────────────────────────────────────

    /** Dispatch a callback onto the main thread and only fire it if the room still listens. */
    private void post(Action a) {
        // Callbacks arrive off the main thread and are replayed on it. The listener is read at run
        // time, so anything queued before leave() is dropped.
        main.post(() -> {
            Listener l = listener;
            if (l != null) a.run(l);
        });
    }

    @Override public boolean isVideoReady() {
        return engine != null && video;
    }

    /** x86 ABIs or typical emulator build strings. */
    private static boolean isEmulator() {
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.toLowerCase(Locale.US).startsWith("x86")) return true;
        }
        String all = (Build.FINGERPRINT + Build.PRODUCT + Build.MODEL + Build.MANUFACTURER + Build.HARDWARE)
                .toLowerCase(Locale.US);
        return all.contains("generic") || all.contains("emulator") || all.contains("sdk_gphone")
                || all.contains("goldfish") || all.contains("ranchu") || all.contains("vbox")
                || all.contains("bluestacks") || all.contains("nox") || all.contains("ldplayer")
                || all.contains("memu");
    }

    /** Remote render view: a SurfaceView on emulators and Android 15+, otherwise a TextureView. */
    private View videoSurface() {
        // Android 15+ is API 35. Local preview in showLocalVideo always uses a TextureView,
        // whatever this chooses.
        boolean useSurface = isEmulator() || Build.VERSION.SDK_INT >= 35;
        if (useSurface) {
            SurfaceView sv = new SurfaceView(context);
            // This layers the remote SurfaceView above other SurfaceViews while keeping it below
            // the window's own views.
            sv.setZOrderMediaOverlay(true);
            return sv;
        }
        return new TextureView(context);
    }

    @Override public void showLocalVideo(ViewGroup container) {
        if (engine == null || !video) return;
        View v = new TextureView(context);
        container.removeAllViews();
        container.addView(v);
        engine.setupLocalVideo(new VideoCanvas(v, Constants.RENDER_MODE_HIDDEN, 0));
        engine.startPreview();
    }

    @Override public void showRemoteVideo(ViewGroup container, int uid, boolean big) {
        showRemote(container, uid, big);
    }

    /** Always requests the high stream, whatever {@code big} says. */
    @Override public void setRemoteQuality(int uid, boolean big) {
        if (engine == null || !video) return;
        try {
            engine.setRemoteVideoStreamType(uid, Constants.VideoStreamType.VIDEO_STREAM_HIGH);
        } catch (Exception ignored) {}
    }

    @Override public void setSpotlight(boolean mine) {
        if (engine == null || !video || spotlight == mine) return;
        spotlight = mine;
        applyEncoder();
    }

    /** Give the focused remote user the higher render priority and return the previous one to normal. */
    @Override public void setSpotlightUser(int uid) {
        if (engine == null || !video || spotlightUid == uid) return;
        try {
            if (spotlightUid != 0)
                engine.setRemoteUserPriority(spotlightUid, 100);   // normal
            // A uid of 0 means no spotlight. It only returns the previous user to normal priority.
            if (uid != 0) engine.setRemoteUserPriority(uid, 50);   // high
            spotlightUid = uid;
        } catch (Exception ignored) {}
    }

    /** Apply the host encoder for the CURRENT crowd + focus. A crowd of 2-4 (not hot) only
     *  steps down from the solo-HD encoder once; every other case pushes videoConfig(). */
    private void applyEncoder() {
        if (engine == null || !video) return;
        boolean solo = crowd <= 1;
        try {
            // For a crowd of 2 to 4 that is not hot, the encoder is set only once, when leaving
            // solo HD, to the 640x360 default. Spotlight changes in this range do not reconfigure
            // it. Solo, a crowd of 5 or more, or thermal heat always pushes videoConfig().
            if (!solo && crowd <= 4 && !thermalHot) {
                if (soloHdOn) engine.setVideoEncoderConfiguration(smallStageDefault());
                soloHdOn = false;
                return;
            }
            soloHdOn = solo;
            engine.setVideoEncoderConfiguration(videoConfig());
        } catch (Exception ignored) {}
    }

    /** Update the publisher count. Crossing the solo boundary re-derives audio and picture
     *  quality; otherwise only playback gain changes. The encoder is re-applied either way. */
    @Override public void setStageCrowd(int total) {
        if (engine == null || (!video && !audioLive)) return;
        // An unchanged count does nothing. A count of 0 or below is treated as solo everywhere,
        // because every check here uses crowd <= 1.
        if (total == crowd) return;
        boolean wasSolo = crowd <= 1;
        crowd = total;
        boolean nowSolo = total <= 1;
        // Going from 1 to 3 re-derives the scenario, profile, AINS and speaker route. Going from 3
        // to 5 only changes playback gain, from 125 to 100.
        if (wasSolo != nowSolo) applyAudioForCrowd();
        else applyPlaybackGain();
        // Simulcast is switched off again on every crowd change, so only the high stream is sent.
        // This matches setRemoteQuality and showRemote, which always ask for the high stream.
        try { engine.setDualStreamMode(Constants.SimulcastStreamMode.DISABLE_SIMULCAST_STREAM); } catch (Exception ignored) {}
        applyEncoder();
        if (wasSolo != nowSolo) applyPictureQuality();   // auto low-light ON(solo)/OFF(crowd) to match
    }

    private void applyRole(ChannelMediaOptions opts) {
        opts.clientRoleType = publisher ? Constants.CLIENT_ROLE_BROADCASTER
                                          : Constants.CLIENT_ROLE_AUDIENCE;
        opts.audienceLatencyLevel = 2;
        // A viewer never publishes; a publisher's mic follows the mute toggle.
        opts.publishMicrophoneTrack = publisher && !micMuted;
        opts.publishCameraTrack = publisher && video;
        // Local capture gating: the audience never captures mic or camera.
        if (engine != null) {
            engine.enableLocalAudio(publisher && !micMuted);
            engine.muteLocalAudioStream(micMuted);
            if (video) engine.enableLocalVideo(publisher);
        }
    }

    private void showRemote(ViewGroup container, int uid, boolean big) {
        if (engine == null || !video) return;
        View v = videoSurface();
        container.removeAllViews();
        container.addView(v);
        engine.setupRemoteVideo(new VideoCanvas(v, Constants.RENDER_MODE_HIDDEN, uid));
        try {
            engine.setRemoteVideoStreamType(uid, Constants.VideoStreamType.VIDEO_STREAM_HIGH);
        } catch (Exception ignored) {}
    }

    /** Playback volume boost: 150 solo, 125 up to 3 publishers, 100 beyond. */
    private void applyPlaybackGain() {
        if (engine == null) return;
        // For example, crowd 1 gives 150, crowds 2 and 3 give 125, and 4 or more gives 100.
        int gain = crowd <= 1 ? 150 : crowd <= 3 ? 125 : 100;
        engine.adjustPlaybackSignalVolume(gain);
    }

    @Override public void playMusic(String filePath) {
        if (engine == null) return;
        musicOn = true;
        applyAudioForCrowd();
        // With loopback false, the mixed track is published to the channel as well as played
        // locally.
        engine.startAudioMixing(filePath, false, 1, 0);   // play once
    }

    @Override public void pauseMusic()  { if (engine != null) engine.pauseAudioMixing(); }

    @Override public void resumeMusic() { if (engine != null) engine.resumeAudioMixing(); }

    @Override public void stopMusic() {
        if (engine == null) return;
        engine.stopAudioMixing();
        musicOn = false;
        applyAudioForCrowd();
    }

    @Override public void setMusicVolume(int playoutPercent, int publishPercent) {
        if (engine == null) return;
        engine.adjustAudioMixingPlayoutVolume(playoutPercent);
        engine.adjustAudioMixingPublishVolume(publishPercent);
    }

    /** Current music playback position in ms. 0 without an engine. */
    @Override public int musicPosition() { return engine != null ? engine.getAudioMixingCurrentPosition() : 0; }

    /** Music duration in ms. 0 without an engine. */
    @Override public int musicDuration() { return engine != null ? engine.getAudioMixingDuration() : 0; }

    /** Scrub the music to a position in ms. */
    @Override public void seekMusic(int ms) { if (engine != null) engine.setAudioMixingPosition(ms); }

    private void fail(String message) {
        Log.e(TAG, message);
        post(l -> l.onError(message));
    }

    private interface Action { void run(Listener l); }
}
