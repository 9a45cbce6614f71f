/*
 * Full-screen ringing screen for an incoming call that can show over the lock screen. bind reads
 * the call id and caller details from the intent, starts the ringtone, fetches the per-minute
 * rate, registers for call signals and starts the watcher, which polls the server every two
 * seconds. The screen closes when polling reports any status other than RINGING, when a matching
 * call_ended signal arrives, or after a reject. Accept sets answering, which stops the watcher and
 * the signal handling, then opens CallActivity. onDestroy unregisters, clears all posted callbacks
 * and stops the tone.
 */
package com.calbetro.zagolive.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.call.CallSignals;
import com.calbetro.zagolive.call.CallTone;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.CallApi;
import com.calbetro.zagolive.network.model.CallModels;
import com.calbetro.zagolive.utils.SecureScreen;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class IncomingCallActivity extends AppCompatActivity implements CallSignals.Listener {

    /**
     * Interval, in milliseconds, between status polls and before the first one.
     */
    private static final long CHECK_EVERY_MS = 2000;

    private final CallTone tone = new CallTone();
    private final Handler main = new Handler(Looper.getMainLooper());

    private String callId;
    /**
     * Set once accept starts and reset by bind; while true, watcher results and signals are
     * ignored.
     */
    private boolean answering;
    private TextView rateView;

    /**
     * Both the hang-up timeout and the hang-up response post this, so the isFinishing check keeps
     * it from finishing twice.
     */
    private final Runnable closeNow = () -> { if (!isFinishing()) finish(); };

    // Polls the server while ringing and closes the screen once the call leaves RINGING.
    private final Runnable watcher = new Runnable() {
        @Override public void run() {
            if (isFinishing() || answering || callId == null) return;
            api().ping(callId).enqueue(new Callback<CallModels.HangUpResponse>() {
                @Override public void onResponse(Call<CallModels.HangUpResponse> c, Response<CallModels.HangUpResponse> r) {
                    CallModels.HangUpResponse body = r.body();
                    if (isFinishing() || answering || body == null || body.status == null) return;
                    if (!"RINGING".equals(body.status)) { tone.stop(); finish(); }
                }
                @Override public void onFailure(Call<CallModels.HangUpResponse> c, Throwable t) { }
            });
            // Reschedules before the response arrives, so polls keep coming every two seconds
            // whatever the outcome. Failures are silently skipped, and the loop ends only through
            // the guard at the top or when onDestroy clears the handler.
            main.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SecureScreen.apply(this);
        super.onCreate(savedInstanceState);
        // API 27 and above use the activity methods; older versions use the equivalent window
        // flags to show over the keyguard and wake the screen.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);
        bind(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the newest call.
        setIntent(intent);
        bind(intent);
    }

    private void bind(Intent intent) {
        callId = intent.getStringExtra("callId");
        // Without a call id there is nothing to answer or poll, so the screen closes.
        if (callId == null || callId.isEmpty()) { finish(); return; }
        // A new call arriving through onNewIntent must be answerable even if an earlier one was
        // being accepted.
        answering = false;

        String name = intent.getStringExtra("name");
        String photo = intent.getStringExtra("avatar");
        ((TextView) findViewById(R.id.incomingNameId)).setText(name == null || name.isEmpty() ? getString(R.string.app_name) : name);
        Glide.with(this).load(photo)
                .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                .into((CircleImageView) findViewById(R.id.incomingAvatarId));

        rateView = findViewById(R.id.incomingRateId);
        rateView.setVisibility(View.GONE);

        findViewById(R.id.incomingAcceptId).setOnClickListener(v -> accept());
        findViewById(R.id.incomingRejectId).setOnClickListener(v -> hangUp());

        tone.start(this, R.raw.receiving_calling_tone, true);
        // The rate line stays hidden unless loadRate finds that this user pays.
        loadRate();

        CallSignals.register(this);
        // Removing before posting keeps a second bind from starting a second polling loop.
        main.removeCallbacks(watcher);
        main.postDelayed(watcher, CHECK_EVERY_MS);
    }

    private void loadRate() {
        api().current().enqueue(new Callback<CallModels.CallResponse>() {
            @Override public void onResponse(Call<CallModels.CallResponse> c, Response<CallModels.CallResponse> r) {
                if (isFinishing() || rateView == null) return;
                CallModels.CallResponse body = r.body();
                // Shown only when the current call exists and its iPay flag is true.
                if (body == null || body.call == null || !body.call.iPay) return;
                rateView.setText(getString(R.string.call_per_minute, body.call.ratePerMin));
                rateView.setVisibility(View.VISIBLE);
            }
            @Override public void onFailure(Call<CallModels.CallResponse> c, Throwable t) { }
        });
    }

    private void accept() {
        // Guards against a second tap sending accept twice.
        if (callId == null || answering) return;
        answering = true;
        tone.stop();
        // Captured so a later onNewIntent that changes callId does not change the id handed to
        // CallActivity.
        final String acceptedId = callId;
        api().accept(acceptedId).enqueue(new Callback<CallModels.CallResponse>() {
            @Override public void onResponse(Call<CallModels.CallResponse> c, Response<CallModels.CallResponse> r) {
                if (isFinishing()) return;
                CallModels.CallResponse body = r.body();
                // A null body, which includes error HTTP responses, is treated as a call that
                // already ended.
                if (body == null || body.call == null) {
                    Toast.makeText(IncomingCallActivity.this, R.string.call_ended, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                startActivity(CallActivity.answered(IncomingCallActivity.this, acceptedId));
                finish();
            }
            @Override public void onFailure(Call<CallModels.CallResponse> c, Throwable t) {
                if (isFinishing()) return;
                Toast.makeText(IncomingCallActivity.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    private void hangUp() {
        tone.stop();
        if (callId == null) { finish(); return; }
        // Both buttons are disabled so no further accept or reject can start while hanging up.
        findViewById(R.id.incomingRejectId).setEnabled(false);
        findViewById(R.id.incomingAcceptId).setEnabled(false);
        // Fallback that closes the screen after 1.5 s even if the hang-up request never answers.
        main.postDelayed(closeNow, 1500);
        api().hangUp(callId).enqueue(new Callback<CallModels.HangUpResponse>() {
            @Override public void onResponse(Call<CallModels.HangUpResponse> c, Response<CallModels.HangUpResponse> r) { main.post(closeNow); }
            @Override public void onFailure(Call<CallModels.HangUpResponse> c, Throwable t) { main.post(closeNow); }
        });
    }

    private CallApi api() { return ApiClient.get(this).create(CallApi.class); }

    @Override
    public void onCallSignal(String event, String callId) {
        if (isFinishing() || answering) return;
        // Ignores signals for a different call; if either id is null the signal is still handled.
        if (this.callId != null && callId != null && !this.callId.equals(callId)) return;
        if ("call_ended".equals(event)) { tone.stop(); finish(); }
    }

    @Override
    public void onBackPressed() {
        // Back acts as a reject rather than leaving the call ringing in the background.
        hangUp();
    }

    @Override
    protected void onDestroy() {
        CallSignals.unregister(this);
        // Clears the watcher and any pending closeNow so neither runs after the activity is gone.
        main.removeCallbacksAndMessages(null);
        tone.stop();
        super.onDestroy();
    }
}
