/*
 * Shows the task list from TaskApi with a countdown to the next reset, and lets the user claim
 * rewards or jump to where a task is done. onResume loads the list and posts the tick. bind hides
 * the shimmer, sets resetAtMs and resetLabel, runs tick once, and builds one row per task through
 * bindRow, whose button leads to claim or go. claim and the zero point of the countdown both call
 * load again, so the screen refreshes from the server. busy limits claims to one request at a
 * time, and pendingReview carries a Play Store visit across the pause and resume so the review
 * task is reported on return.
 */
package com.calbetro.zagolive.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.fragment.TaskFollowSheet;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TaskApi;
import com.calbetro.zagolive.utils.TaskTracker;
import com.calbetro.zagolive.utils.TimeAgo;
import com.bumptech.glide.Glide;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class My_Task_Activity extends AppCompatActivity {

    /**
     * Convenience launcher; starts the activity with no extras from any context.
     */
    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, My_Task_Activity.class));
    }

    private TaskApi api;
    private LinearLayout list;
    private ShimmerFrameLayout shimmer;
    private TextView resetText;
    /**
     * Set by openPlayStore just before leaving the app and consumed in onResume.
     */
    private boolean pendingReview;
    /**
     * Epoch millis of the next reset; 0 means no countdown, and tick stops its chain when it sees
     * 0.
     */
    private long resetAtMs;
    /**
     * True while a claim request is in flight; both claim callbacks clear it.
     */
    private boolean busy;
    /**
     * Second line under the countdown, built in bind from resetTime and tzOffset.
     */
    private String resetLabel;

    /**
     * Bound to the main looper so tick and the delayed load run on the UI thread and can touch
     * views.
     */
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Returning without reposting ends the per-second chain until onResume posts tick
            // again or bind calls it.
            if (resetText == null || resetAtMs == 0) return;
            // Negative remaining time is clamped to 0, so a passed reset shows 00:00:00 once and
            // triggers the reload below.
            long left = Math.max(0L, resetAtMs - System.currentTimeMillis());
            long s = left / 1000L;
            // Example: 3,725,400 ms left gives s = 3725, so hours 1, minutes 125 / 60 = 2, seconds
            // 5, shown as "01:02:05". Hours do not wrap, so 90,000 s prints "25:00:00".
            String countdown = String.format(Locale.US, "%02d:%02d:%02d", s / 3600L, s % 3600L / 60L, s % 60L);
            resetText.setText(getString(R.string.my_task_reset_in, countdown)
                    + (resetLabel != null ? "\n" + resetLabel : ""));
            // At zero the field is cleared before load, so the next tick stops. bind then sets the
            // new reset time and restarts the chain by calling tick.
            if (left == 0) {
                resetAtMs = 0;
                load();
            } else {
                ticker.postDelayed(this, 1000L);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_task);
        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.main), (v, insets) -> {
                    Insets sb = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                    v.setPadding(sb.left, sb.top, sb.right, sb.bottom);
                    return insets;
                });

        // One TaskApi instance serves both the list and claim calls for the life of the activity.
        api = ApiClient.get(this).create(TaskApi.class);
        list = findViewById(R.id.myTaskListId);
        shimmer = findViewById(R.id.myTaskShimmerId);
        // The shimmer runs until hideShimmer runs on the first response or failure.
        shimmer.startShimmer();
        resetText = findViewById(R.id.myTaskResetId);
        // Blank until bind supplies a reset time and label.
        resetText.setText("");
        findViewById(R.id.myTaskBackId).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared before tracking so that a later resume does not report the review a
        // second time; the reload is then delayed 800 ms instead of running at once.
        if (pendingReview) {
            pendingReview = false;
            TaskTracker.track(this, "REVIEW_PLAY_STORE", null);
            ticker.postDelayed(this::load, 800L);
        } else {
            load();
        }
        // Restarts the countdown stopped in onPause; if resetAtMs is still 0, tick returns at
        // once.
        ticker.post(tick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only the countdown is cancelled here; a delayed load posted by onResume is not removed.
        ticker.removeCallbacks(tick);
    }

    private void load() {
        api.list().enqueue(new Callback<TaskApi.TasksResponse>() {
            @Override
            public void onResponse(Call<TaskApi.TasksResponse> c, Response<TaskApi.TasksResponse> r) {
                // Skips any view work when the response arrives after the activity has started
                // finishing.
                if (isFinishing() || isDestroyed()) return;
                TaskApi.TasksResponse d = r.body();
                // An HTTP error status and a successful response with an empty body are handled
                // the same way: the shimmer is hidden and the old rows are kept.
                if (!r.isSuccessful() || d == null) {
                    hideShimmer();
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                bind(d);
            }

            @Override
            public void onFailure(Call<TaskApi.TasksResponse> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                hideShimmer();
                toast(getString(R.string.no_internet));
            }
        });
    }

    private void hideShimmer() {
        if (shimmer != null && shimmer.getVisibility() != View.GONE) {
            shimmer.stopShimmer();
            shimmer.setVisibility(View.GONE);
        }
    }

    private void bind(TaskApi.TasksResponse d) {
        hideShimmer();
        // A missing, unparsable or already passed resetAt leaves resetAtMs at 0, so no countdown
        // is shown. The label still appears, with the defaults "00:00" and "+06:00".
        Date reset = TimeAgo.parse(d.resetAt);
        // Example: a resetAt two hours ahead stores its millis and starts a countdown from about
        // 02:00:00, while a parse failure (null) stores 0.
        resetAtMs = reset != null && reset.getTime() > System.currentTimeMillis() ? reset.getTime() : 0L;
        resetLabel = getString(R.string.my_task_reset_at,
                d.resetTime != null ? d.resetTime : "00:00",
                d.tzOffset != null ? d.tzOffset : "+06:00");
        // Running tick directly paints the text at once and, when a future reset is set, schedules
        // the next second.
        tick.run();

        // Clears the rows from the previous load so that a reload does not append duplicates.
        list.removeAllViews();
        // A disabled list, a null list and an empty list all show the same single "none" message.
        if (!d.enabled || d.tasks == null || d.tasks.isEmpty()) {
            TextView none = new TextView(this);
            none.setText(R.string.my_task_none);
            none.setTextColor(getResources().getColor(R.color.btn_des_color, getTheme()));
            none.setPadding(0, getResources().getDimensionPixelSize(R.dimen._30sdp), 0, 0);
            list.addView(none);
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (TaskApi.Task t : d.tasks) {
            // The row is inflated against list for its layout params but not attached, because
            // addView attaches it after bindRow fills it.
            View row = inflater.inflate(R.layout.item_my_task, list, false);
            bindRow(row, t);
            list.addView(row);
        }
    }

    /**
     * Maps task keys to bundled icons. The icon is used when no iconUrl is given, and as Glide's
     * placeholder and error image; keys not in the map use image 1.
     */
    private static final Map<String, Integer> ICONS = new HashMap<>();
    static {
        ICONS.put("SIGN_IN", R.drawable.my_task_semple_image_1);
        ICONS.put("FOLLOW_MEMBERS", R.drawable.my_task_semple_image_2);
        ICONS.put("INVITE_LIVE", R.drawable.my_task_semple_image_3);
        ICONS.put("GIFT_3_FRIENDS", R.drawable.my_task_semple_image_4);
        ICONS.put("WATCH_LIVE_5MIN", R.drawable.my_task_semple_image_5);
        ICONS.put("REVIEW_PLAY_STORE", R.drawable.my_task_semple_image_6);
        ICONS.put("BUY_DIAMONDS", R.drawable.my_task_semple_image_7);
        ICONS.put("BUY_FRAME", R.drawable.my_task_semple_image_8);
        ICONS.put("BUY_VEHICLE", R.drawable.my_task_semple_image_9);
        ICONS.put("BUY_CHAT_BUBBLE", R.drawable.my_task_semple_image_10);
        ICONS.put("BUY_THEME", R.drawable.my_task_semple_image_11);
        ICONS.put("REACH_LEVEL_1", R.drawable.my_task_semple_image_12);
        ICONS.put("VIDEO_CALL", R.drawable.my_task_semple_image_13);
        ICONS.put("WATCH_ADS", R.drawable.my_task_semple_image_14);
        ICONS.put("COMMENT_LIVE", R.drawable.my_task_semple_image_15);
        ICONS.put("SEND_GIFTS_LIVE", R.drawable.my_task_semple_image_16);
    }

    private void bindRow(View row, TaskApi.Task t) {
        ImageView icon = row.findViewById(R.id.taskIconId);
        TextView title = row.findViewById(R.id.taskTitleId);
        TextView reward = row.findViewById(R.id.taskRewardId);
        View button = row.findViewById(R.id.taskButtonId);
        TextView buttonText = row.findViewById(R.id.taskButtonTextId);

        Integer local = ICONS.get(t.key);
        int fallback = local != null ? local : R.drawable.my_task_semple_image_1;
        if (t.iconUrl != null && !t.iconUrl.isEmpty()) {
            // Glide shows the bundled icon while loading and keeps it if the download fails.
            Glide.with(icon).load(t.iconUrl).placeholder(fallback).error(fallback).into(icon);
        } else {
            icon.setImageResource(fallback);
        }

        // A null title falls back to the raw task key.
        String name = t.title != null ? t.title : t.key;
        // Progress is capped at the target: target 3 with progress 5 shows "(3/3)". Targets of 1
        // or less show no counter.
        if (t.target > 1) name += " (" + Math.min(t.progress, t.target) + "/" + t.target + ")";
        title.setText(name);
        // A null reward shows "+0".
        reward.setText("+" + (t.reward != null ? t.reward : "0"));

        // A null button is treated as GO, and any value not matched below also takes the GO
        // branch.
        String btn = t.button != null ? t.button : "GO";
        // SOON is the only state that dims the button, so every row starts at full opacity.
        button.setAlpha(1f);
        switch (btn) {
            case "CLAIM":
                button.setBackgroundResource(R.drawable.my_task_claim_button);
                buttonText.setText(R.string.my_task_claim);
                button.setOnClickListener(v -> claim(t));
                break;
            case "CLAIMED":
                button.setBackgroundResource(R.drawable.my_task_claimed_button);
                buttonText.setText(R.string.claimed);
                // Tapping a claimed task does nothing.
                button.setOnClickListener(null);
                break;
            case "SOON":
                button.setBackgroundResource(R.drawable.my_task_claimed_button);
                button.setAlpha(0.45f);
                buttonText.setText(R.string.my_task_soon);
                button.setOnClickListener(v -> toast(getString(R.string.coming_soon)));
                break;
            default:
                button.setBackgroundResource(R.drawable.my_task_go_button);
                buttonText.setText(R.string.go);
                button.setOnClickListener(v -> {
                    // Tasks tracked as CLICK are completed by the tap itself, so GO claims them
                    // directly; other tasks open the screen where the work is done.
                    if ("CLICK".equals(t.track)) claim(t);
                    else go(t);
                });
        }
    }

    private void go(TaskApi.Task t) {
        // A null goAction becomes "", which falls to the default home tab 0.
        switch (t.goAction != null ? t.goAction : "") {
            case "FOLLOW":
                // load is passed as the callback so the list is refetched after the follow sheet.
                TaskFollowSheet.show(this, this::load);
                break;
            case "INVITE":
                Invitation_Bonus_Activity.open(this);
                break;
            case "RECHARGE":
                startActivity(new Intent(this, Recharge_from_Reseller_Activity.class));
                break;
            case "LEVEL":
                My_Level_Activity.open(this);
                break;
            case "CHAT":
                MainActivity.openTab(this, "chat", 0);
                break;
            case "LIVE":
                MainActivity.openTab(this, "home", 1);
                break;
            case "ONLINE":
                MainActivity.openTab(this, "home", 4);
                break;
            case "STORE_FRAME":
            case "STORE_VEHICLE":
            case "STORE_CHAT_BUBBLE":
            case "STORE_THEME":
                // Strips the prefix: "STORE_VEHICLE" opens the store on "VEHICLE".
                Item_Store_Activity.open(this, t.goAction.substring("STORE_".length()));
                break;
            case "PLAY_STORE":
                openPlayStore();
                break;
            default:
                MainActivity.openTab(this, "home", 0);
        }
    }

    private void openPlayStore() {
        // Set before leaving so onResume reports REVIEW_PLAY_STORE when the user comes back.
        pendingReview = true;
        String pkg = getPackageName();
        try {
            // The market: scheme opens the store app; if no app handles it,
            // ActivityNotFoundException leads to the web page for the same package.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

    private void claim(TaskApi.Task t) {
        // Taps made while a claim is pending are ignored rather than queued.
        if (busy) return;
        busy = true;
        api.claim(t.key).enqueue(new Callback<TaskApi.ClaimResponse>() {
            @Override
            public void onResponse(Call<TaskApi.ClaimResponse> c, Response<TaskApi.ClaimResponse> r) {
                // busy is cleared before the finishing check so a closed screen never leaves it
                // set.
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                TaskApi.ClaimResponse cr = r.body();
                if (r.isSuccessful() && cr != null) {
                    toast(getString(R.string.my_task_claimed_toast, cr.reward));
                } else {
                    toast(getString(R.string.my_task_not_ready));
                }
                // Reloads after success or rejection so the buttons match the server's state.
                load();
            }

            @Override
            public void onFailure(Call<TaskApi.ClaimResponse> c, Throwable t) {
                busy = false;
                if (isFinishing() || isDestroyed()) return;
                // A network failure does not reload, so the rows stay as they were.
                toast(getString(R.string.no_internet));
            }
        });
    }

    private void toast(String m) {
        Toast.makeText(this, m, Toast.LENGTH_SHORT).show();
    }
}
