package com.calbetro.zagolive.activity;

import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Rational;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.call.CallFace;
import com.calbetro.zagolive.call.CallSignals;
import com.calbetro.zagolive.call.CallTone;
import com.calbetro.zagolive.decoration.BadgeView;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.CallApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.CallModels;
import com.calbetro.zagolive.room.CalbeTroEngine;
import com.calbetro.zagolive.room.RoomEngine;
import com.calbetro.zagolive.room.RoomMedia;
import com.calbetro.zagolive.utils.SecureScreen;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// The call screen. A call joins a two-party media channel with the token the server hands out.
//
// Two modes, one class:
//   • OUTGOING — `peerPublicId` extra: we start the call, play the ringback, then join.
//   • ANSWERED — `callId` extra: the call was already accepted; we fetch the current call to get
//     the token and who we're with.
public class CallActivity extends AppCompatActivity implements CallSignals.Listener {

    private static final String EXTRA_PEER = "peerPublicId";
    private static final String EXTRA_CALL = "callId";
    // How often we ask the server whether the call is still alive — the safety net for a missed
    // end signal. Faster while ringing, slower once the call is active.
    private static final long PING_ACTIVE_MS = 5000L;
    private static final long PING_RINGING_MS = 2000L;

    private static final long TICK_MS = 1000L;     // the duration readout refresh

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CallTone tone = new CallTone();

    // Which face draws full-screen: true = me, false = the peer. Toggled by a tap on the small face.
    private boolean meBig;

    private CallFace big;
    private CallFace small;

    private View ringing;        // the ringing screen
    private TextView ringName;
    private TextView ringStatus;
    private TextView ringRate;
    private CircleImageView ringAvatar;
    private View ringBadgeBox;
    private BadgeView ringBadge; // their badge under their name on the ringing screen

    private TextView statusView; // "Calling…" / "Ringing…" / "Reconnecting…" over the stage
    private TextView timerView;  // elapsed once we're talking
    private TextView rateView;   // the per-minute rate — only shown to the payer
    private View topBar;
    private View controls;
    private ImageView micBtn;
    private ImageView cameraBtn;

    private CallModels.Call call;
    private String callId;
    private RoomMedia engine;
    private boolean joined;
    private boolean closed;      // the screen is closing — callbacks must not touch anything

    // Mine comes from the token's `uid`, the peer's from the call data.
    private int myUid;
    private int peerUid;

    private boolean micOff;
    private boolean cameraOff;
    private boolean peerCameraOff = true;

    private boolean remoteIn;    // has the peer's video actually arrived
    private long startedAtMs;    // when we first knew the call was live — drives the timer

    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (closed) return;
            if (startedAtMs > 0) {
                // Whole seconds since the call went live. For example, 125 s reads "02:05", and
                // minutes are not capped at 59, so 3725 s reads "62:05".
                long s = (System.currentTimeMillis() - startedAtMs) / 1000L;
                timerView.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
            }
            // Keeps rescheduling while startedAtMs is still 0, so the readout starts on the first
            // tick after onActive with no extra post.
            main.postDelayed(this, TICK_MS);
        }
    };

    // Polls the call's status: only the server knows if the call is still alive, and once it is
    // neither ringing nor active the screen closes with how it ended.
    private final Runnable pinger = new Runnable() {
        @Override public void run() {
            // A null callId means placeCall has not returned yet. This run is then dropped and not
            // rescheduled; onCall posts the pinger again.
            if (closed || callId == null) return;
            api().ping(callId).enqueue(new Callback<CallModels.HangUpResponse>() {
                @Override public void onResponse(Call<CallModels.HangUpResponse> c, Response<CallModels.HangUpResponse> r) {
                    CallModels.HangUpResponse b = r.body();
                    // Retrofit delivers this on the main thread, possibly after the screen started
                    // closing, so closed is checked before touching any view.
                    if (closed || b == null || b.status == null) return;
                    if ("ACTIVE".equals(b.status) || "RINGING".equals(b.status)) {
                        if ("ACTIVE".equals(b.status) && startedAtMs == 0) onActive();   // accepted, signal missed
                        return;
                    }
                    // The call is over — say how it ended.
                    bail(getString(
                              "REJECTED".equals(b.status) ? R.string.call_declined
                            : "MISSED".equals(b.status)   ? R.string.call_no_answer
                            : R.string.call_ended));
                }
                @Override public void onFailure(Call<CallModels.HangUpResponse> c, Throwable t) { /* transient — next tick */ }
            });
            // The next ping is scheduled without waiting for this response. The interval is read
            // now, so the first ping after onActive already uses the slower pace.
            main.postDelayed(this, startedAtMs > 0 ? PING_ACTIVE_MS : PING_RINGING_MS);
        }
    };

    /**
     * A single Runnable instance, so hangUp can post it both delayed and immediately. bail ignores
     * the second run because closed is already set.
     */
    private final Runnable closeNow = () -> bail(null);

    /** Call someone by their public id. */
    public static Intent outgoing(Context context, String peerPublicId) {
        return new Intent(context, CallActivity.class).putExtra(EXTRA_PEER, peerPublicId);
    }

    /** We've already been accepted — just go and get the token. */
    public static Intent answered(Context context, String callId) {
        return new Intent(context, CallActivity.class).putExtra(EXTRA_CALL, callId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so it applies to the window before any
        // content is shown.
        SecureScreen.apply(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_call);

        // Take the whole window; overlays are pushed inward by the system bar insets.
        goFullScreen();

        big = findViewById(R.id.callBigId);
        small = findViewById(R.id.callSmallId);
        ringing = findViewById(R.id.callRingingId);
        ringName = findViewById(R.id.ringNameId);
        ringStatus = findViewById(R.id.ringStatusId);
        ringRate = findViewById(R.id.ringRateId);
        ringAvatar = findViewById(R.id.ringAvatarId);
        ringBadgeBox = findViewById(R.id.ringBadgeBoxId);
        ringBadge = findViewById(R.id.ringBadgeId);
        statusView = findViewById(R.id.callStatusId);
        timerView = findViewById(R.id.callTimerId);
        rateView = findViewById(R.id.callRateId);
        topBar = findViewById(R.id.callTopBarId);
        controls = findViewById(R.id.callControlsId);
        micBtn = findViewById(R.id.callMicId);
        cameraBtn = findViewById(R.id.callCameraId);

        findViewById(R.id.callEndId).setOnClickListener(v -> hangUp());
        findViewById(R.id.callFlipId).setOnClickListener(v -> { if (engine != null) engine.switchCamera(); });
        micBtn.setOnClickListener(v -> toggleMic());
        cameraBtn.setOnClickListener(v -> toggleCamera());
        findViewById(R.id.callMinimizeId).setOnClickListener(v -> minimize());

        small.setOnTouchListener(new DragAndTap());

        big.setBig(true);
        small.setBig(false);

        // Registered before the network calls start, so an accept or end signal that comes back
        // quickly is not lost. It is unregistered in onDestroy.
        CallSignals.register(this);

        String peer = getIntent().getStringExtra(EXTRA_PEER);
        callId = getIntent().getStringExtra(EXTRA_CALL);

        // callId takes priority. A peer extra is ignored when both are present, and with neither
        // extra the screen closes at once.
        if (callId != null) {
            // Already accepted: fetch the call to get the token.
            showStatus(R.string.call_connecting);
            fetchCurrent();
        } else if (peer != null) {
            // We're the caller: ring them, then join when they answer.
            showStatus(R.string.call_calling);
            tone.start(this, R.raw.request_calling_tone, false);
            placeCall(peer);
        } else {
            finish();
        }
    }

    // ── layout ──────────────────────────────────────────────────────────────────────────────────

    /** Full-screen: the video runs under the status bar and the navigation bar, while the top bar,
     *  the controls and the small face are pushed inward by the inset heights. */
    private void goFullScreen() {
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(0);
        getWindow().setNavigationBarColor(0);
        // Extend into the display cutout on API 28+.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        View root = findViewById(R.id.callRootId);
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            Insets b = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            float d = getResources().getDisplayMetrics().density;

            ((RelativeLayout.LayoutParams) topBar.getLayoutParams()).topMargin = b.top + (int) (8 * d);
            // Margins changed in place only take effect after the params are set again.
            topBar.setLayoutParams(topBar.getLayoutParams());
            ((RelativeLayout.LayoutParams) controls.getLayoutParams()).bottomMargin = b.bottom + (int) (26 * d);
            controls.setLayoutParams(controls.getLayoutParams());

            // Keep the small face below the status bar.
            ((RelativeLayout.LayoutParams) small.getLayoutParams()).topMargin = b.top + (int) (52 * d);
            small.setLayoutParams(small.getLayoutParams());

            // Both faces get the same safe top inset.
            int emptyLane = b.top + (int) (52 * d);
            big.setTopInset(emptyLane);
            small.setTopInset(emptyLane);
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
    }

    private CallApi api() {
        // A new CallApi proxy is created for every request.
        return ApiClient.get(this).create(CallApi.class);
    }

    // ── signaling ───────────────────────────────────────────────────────────────────────────────

    private void placeCall(String peer) {
        api().start(peer).enqueue(new Callback<CallModels.CallResponse>() {
            @Override public void onResponse(Call<CallModels.CallResponse> c, Response<CallModels.CallResponse> r) {
                CallModels.CallResponse b = r.body();
                if (closed) {
                    // The screen closed before the call id arrived; end the call on the server too.
                    if (b != null && b.call != null && b.call.id != null) {
                        api().hangUp(b.call.id).enqueue(new Callback<CallModels.HangUpResponse>() {
                            @Override public void onResponse(Call<CallModels.HangUpResponse> c2, Response<CallModels.HangUpResponse> r2) { }
                            @Override public void onFailure(Call<CallModels.HangUpResponse> c2, Throwable t) { }
                        });
                    }
                    return;
                }
                // A response without a call, including an HTTP error that gives no body, ends the
                // screen just like a network failure.
                if (b != null && b.call != null) onCall(b.call);
                else bail(getString(R.string.something_went_wrong));
            }
            @Override public void onFailure(Call<CallModels.CallResponse> c, Throwable t) {
                if (!closed) bail(getString(R.string.something_went_wrong));
            }
        });
    }

    private void fetchCurrent() {
        api().current().enqueue(new Callback<CallModels.CallResponse>() {
            @Override public void onResponse(Call<CallModels.CallResponse> c, Response<CallModels.CallResponse> r) {
                if (closed) return;
                CallModels.CallResponse b = r.body();
                if (b != null && b.call != null) onCall(b.call);
                else bail(getString(R.string.call_ended));
            }
            @Override public void onFailure(Call<CallModels.CallResponse> c, Throwable t) {
                if (!closed) bail(getString(R.string.something_went_wrong));
            }
        });
    }

    // ── call bound ──────────────────────────────────────────────────────────────────────────────

    private void onCall(CallModels.Call c) {
        this.call = c;
        callId = c.id;
        this.peerUid = c.peerUid;
        // With no agora data, myUid stays 0 and join does nothing, so the call has no media and
        // the mic, camera and flip buttons do nothing.
        this.myUid = c.agora != null ? c.agora.uid : 0;
        meBig = false;                            // start with the peer full-screen
        layoutFaces();

        // The small face and the controls only show once the call is active; until then the
        // ringing screen is up instead of the big face.
        small.setVisibility(c.isActive() ? View.VISIBLE : View.GONE);
        showControls(c.isActive());
        boolean live = c.isActive();
        ringing.setVisibility(live ? View.GONE : View.VISIBLE);
        big.setVisibility(live ? View.VISIBLE : View.GONE);

        // The rate is shown only when I'm the one paying.
        if (c.iPay && c.ratePerMin != null) {
            String txt = getString(R.string.call_per_minute, c.ratePerMin);
            rateView.setText(txt); rateView.setVisibility(View.VISIBLE);
            ringRate.setText(txt); ringRate.setVisibility(View.VISIBLE);
        }

        bindRinging(c);

        if (c.isActive()) onActive();
        else showStatus(R.string.call_ringing);

        // Joining happens before the ringing is over, so the channel is already up when the peer
        // accepts. The joined guard in join keeps a second onCall from joining twice.
        join(c);
        // onCall runs once per screen, from either placeCall or fetchCurrent, so this starts one
        // ticker and one pinger.
        main.post(ticker);
        main.post(pinger);
    }

    /** One face is me, one is them — which one depends on `meBig`. */
    private void layoutFaces() {
        if (call == null) return;
        CallFace mine = meBig ? big : small;
        CallFace theirs = meBig ? small : big;
        mine.setUid(myUid);
        theirs.setUid(peerUid);
        mine.bind(call.me);
        theirs.bind(call.peer);
        mine.setBig(meBig);
        theirs.setBig(!meBig);
        mine.setCameraOn(!cameraOff);
        theirs.setCameraOn(!peerCameraOff);
        mine.setMuted(micOff);
        theirs.setMuted(peerMuted);

        // Before the join there is no engine to attach video to. The remote view is only attached
        // after the peer's video has reported in.
        if (engine != null && joined) {
            engine.showLocalVideo(mine.videoContainer());
            if (remoteIn) engine.showRemoteVideo(theirs.videoContainer(), peerUid, true);
        }
    }

    private boolean peerMuted;

    private void bindRinging(CallModels.Call c) {
        CallModels.Face p = c.peer;
        if (p == null) return;
        ringName.setText(p.name == null ? "" : p.name);
        Glide.with(this).load(p.avatarUrl)
                .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img).into(ringAvatar);
        // The ringing screen only shows the other party; their badge appears when they have one.
        boolean has = p.badge != null;
        ringBadgeBox.setVisibility(has ? View.VISIBLE : View.GONE);
        if (has) {
            ApiModels.Decoration d = new ApiModels.Decoration();
            d.imageUrl = p.badge.imageUrl;
            d.animationUrl = p.badge.animationUrl;
            d.assetType = p.badge.assetType;
            ringBadge.show(d);
        } else {
            ringBadge.reset();
        }
        ringStatus.setText(c.isRinging() ? R.string.call_ringing : R.string.call_calling);
    }

    private void onActive() {
        tone.stop();
        // Set only once, so repeated onActive calls (signal, ping, remote video) don't reset the
        // timer.
        if (startedAtMs == 0) startedAtMs = System.currentTimeMillis();
        statusView.setVisibility(View.GONE);
        timerView.setVisibility(View.VISIBLE);
        small.setVisibility(View.VISIBLE);
        showControls(true);
        // Take down the ringing screen if it's still up.
        if (ringing != null && ringing.getVisibility() == View.VISIBLE) {
            ringing.setVisibility(View.GONE);
            ringBadge.reset();
        }
        big.setVisibility(View.VISIBLE);
    }

    private void showControls(boolean on) {
        int vis = on ? View.VISIBLE : View.GONE;
        micBtn.setVisibility(vis);
        cameraBtn.setVisibility(vis);
        findViewById(R.id.callFlipId).setVisibility(vis);
    }

    private void showStatus(int res) {
        // While the ringing screen is up, its status line is the one on screen.
        if (ringing != null && ringing.getVisibility() == View.VISIBLE) {
            ringStatus.setText(res);
        } else {
            statusView.setText(res);
            statusView.setVisibility(View.VISIBLE);
        }
    }

    // ── media ───────────────────────────────────────────────────────────────────────────────────

    /**
     * Joins the call's channel once, picking the media engine from the call's agora data.
     */
    private void join(CallModels.Call c) {
        // Only the first call joins. A call without agora data never joins and never creates an
        // engine.
        if (joined || c.agora == null) return;
        joined = true;
        engine = c.agora.isCalbeTro() ? new CalbeTroEngine(this)
                                      : new RoomEngine(this);
        engine.setListener(new RoomEngine.Listener() {
            @Override public void onJoined(int uid) {
                // Engine callbacks are moved to the main thread before touching views. The face is
                // chosen at run time because a swap may have happened in between.
                main.post(() -> { if (!closed && engine != null) engine.showLocalVideo((meBig ? big : small).videoContainer()); });
            }
            // The peer joining counts as camera-on. A later onRemoteVideoOff turns it back off.
            @Override public void onUserJoined(int uid) { remote(uid, true); }
            @Override public void onRemoteVideoReady(int uid) { remote(uid, true); }
            @Override public void onRemoteVideoOff(int uid) {
                main.post(() -> { if (closed) return; peerCameraOff = true; (meBig ? small : big).setCameraOn(false); });
            }
            @Override public void onRemoteMuted(int uid, boolean muted) {
                main.post(() -> { if (closed) return; peerMuted = muted; (meBig ? small : big).setMuted(muted); });
            }
            @Override public void onUserLeft(int uid) {
                // The peer left the channel — the call is over.
                main.post(() -> bail(getString(R.string.call_ended)));
            }
            @Override public void onSpeaking(Set<Integer> uids) { }     // not used in calls
            @Override public void onTokenExpiring() { renew(); }
            @Override public void onConnectionLost() {
                main.post(() -> { if (!closed) showStatus(R.string.call_reconnecting); });
            }
            @Override public void onConnectionRestored() {
                // While ringing, the reconnecting text went to the ringing screen and is left
                // there. Only the overlay status is hidden once the call is live.
                main.post(() -> { if (!closed && startedAtMs > 0) statusView.setVisibility(View.GONE); });
            }
            @Override public void onError(String msg) { }
        });
        engine.join(c.agora, true);
    }

    private void remote(int uid, boolean cameraOn) {
        main.post(() -> {
            if (closed || engine == null) return;
            remoteIn = true;
            peerCameraOff = !cameraOn;
            CallFace theirs = meBig ? small : big;
            engine.showRemoteVideo(theirs.videoContainer(), uid, true);
            theirs.setCameraOn(cameraOn);
            // The peer's media arriving also marks the call live, even if the accept signal and
            // the pings were missed.
            onActive();
        });
    }

    private void renew() {
        api().current().enqueue(new Callback<CallModels.CallResponse>() {
            @Override public void onResponse(Call<CallModels.CallResponse> c, Response<CallModels.CallResponse> r) {
                CallModels.CallResponse b = r.body();
                if (!closed && engine != null && b != null && b.call != null && b.call.agora != null) {
                    // The fresh token comes from fetching the current call again. Any failure
                    // leaves the old token in place and asks again shortly.
                    engine.renewToken(b.call.agora.token);
                } else if (!closed) {
                    main.postDelayed(CallActivity.this::renew, PING_ACTIVE_MS);
                }
            }
            @Override public void onFailure(Call<CallModels.CallResponse> c, Throwable t) {
                if (!closed) main.postDelayed(CallActivity.this::renew, PING_ACTIVE_MS);
            }
        });
    }

    private void toggleMic() {
        if (engine == null) return;
        // The new state comes from the engine, not the local flag, so micOff falls back in step
        // with the engine if the two ever differ.
        micOff = !engine.isMicMuted();
        engine.setMicMuted(micOff);
        micBtn.setImageResource(micOff ? R.drawable.mute_image : R.drawable.mic_image);
        paint(micBtn, micOff);
        (meBig ? big : small).setMuted(micOff);
    }

    private void toggleCamera() {
        if (engine == null) return;
        // Unlike the mic, the camera state lives only in this flag, so it flips without asking the
        // engine.
        cameraOff = !cameraOff;
        engine.setCameraOn(!cameraOff);
        paint(cameraBtn, cameraOff);
        (meBig ? big : small).setCameraOn(!cameraOff);
    }

    private void paint(ImageView btn, boolean off) {
        btn.setBackgroundResource(off ? R.drawable.call_control_on_bg : R.drawable.call_control_bg);
        btn.setColorFilter(ContextCompat.getColor(this, off ? R.color.black : R.color.white));
    }

    // ── the two faces ───────────────────────────────────────────────────────────────────────────

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : Math.min(v, hi); }

    private void swap() {
        if (call == null) return;
        meBig = !meBig;
        // Release both faces before binding them again in their new roles.
        big.release();
        small.release();
        layoutFaces();
    }

    /** Into picture-in-picture at 9:16 where supported, otherwise to the background. */
    private void minimize() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // The aspect ratio is 9:16, portrait. A refusal or any exception, for example when
                // PiP is not allowed, falls through to moving the task to the back.
                if (enterPictureInPictureMode(new PictureInPictureParams.Builder()
                        .setAspectRatio(new Rational(9, 16))
                        .build())) return;
            } catch (Exception ignored) {
                // PiP refused — fall back to moving the task to the background.
            }
        }
        moveTaskToBack(true);
    }

    @Override public void onPictureInPictureModeChanged(boolean isInPiP, Configuration cfg) {
        super.onPictureInPictureModeChanged(isInPiP, cfg);
        // In PiP only the big face, or the ringing screen while ringing, stays drawn; the call
        // itself keeps running.
        int vis = isInPiP ? View.GONE : View.VISIBLE;
        topBar.setVisibility(vis);
        controls.setVisibility(vis);
        // Leaving PiP makes the small face visible even if the call never became active.
        small.setVisibility(vis);
        if (isInPiP && startedAtMs > 0) ringing.setVisibility(View.GONE);
    }

    @Override public void onBackPressed() {
        // Back minimizes instead of ending the call.
        minimize();
    }

    private void hangUp() {
        // With no call id yet, the screen closes at once and the start reply hangs the call up on
        // the server when it arrives.
        if (callId == null) { bail(null); return; }
        // Close when the hang-up request returns, or after 1.5s at the latest.
        main.postDelayed(closeNow, 1500L);
        api().hangUp(callId).enqueue(new Callback<CallModels.HangUpResponse>() {
            @Override public void onResponse(Call<CallModels.HangUpResponse> c, Response<CallModels.HangUpResponse> r) { main.post(closeNow); }
            @Override public void onFailure(Call<CallModels.HangUpResponse> c, Throwable t) { main.post(closeNow); }
        });
    }

    private void bail(String msg) {
        if (closed) return;          // already closing
        // Set before finish so that every posted callback and network reply sees closed and stops
        // touching views.
        closed = true;
        if (msg != null && !msg.isEmpty()) Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
        finish();
    }

    // ── signaling ───────────────────────────────────────────────────────────────────────────────

    @Override public void onCallSignal(String type, String callIdIn) {
        if (closed) return;
        // Signals for another call are ignored. If either id is missing, the signal is taken as
        // ours.
        if (callId != null && callIdIn != null && !callId.equals(callIdIn)) return;
        if ("call_accepted".equals(type)) { onActive(); }
        else bail(getString(R.string.call_ended));     // any other signal ends the call
    }

    // ── teardown ────────────────────────────────────────────────────────────────────────────────

    @Override protected void onDestroy() {
        CallSignals.unregister(this);
        // Set before the callbacks are removed, and the engine is cleared below, so anything
        // already running sees closed or a null engine and returns.
        closed = true;
        main.removeCallbacksAndMessages(null);
        tone.stop();
        if (big != null) big.release();
        if (small != null) small.release();
        if (engine != null) { engine.leave(); engine = null; }
        super.onDestroy();
    }

    /** The small face: drag it anywhere, or tap it to swap the two faces. */
    private final class DragAndTap implements View.OnTouchListener {
        private float downX, downY, startX, startY;
        private boolean moved;

        @Override public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = e.getRawX();
                    downY = e.getRawY();
                    startX = v.getTranslationX();
                    startY = v.getTranslationY();
                    moved = false;
                    return true;

                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX;
                    float dy = e.getRawY() - downY;
                    // More than 12px counts as a drag rather than a tap.
                    if (Math.abs(dx) > 12 || Math.abs(dy) > 12) moved = true;
                    if (!moved) return true;

                    View root = findViewById(R.id.callRootId);
                    // Keep it inside the root view.
                    float maxX = root.getWidth() - v.getWidth() - v.getLeft();
                    float maxY = root.getHeight() - v.getHeight() - v.getTop();
                    v.setTranslationX(clamp(startX + dx, -v.getLeft(), maxX));
                    v.setTranslationY(clamp(startY + dy, -v.getTop(), maxY));
                    return true;
                }

                case MotionEvent.ACTION_UP:
                    // A touch that never passed the drag threshold is a tap. ACTION_CANCEL falls
                    // through without swapping.
                    if (!moved) swap();
                    return true;
            }
            return true;
        }
    }
}
