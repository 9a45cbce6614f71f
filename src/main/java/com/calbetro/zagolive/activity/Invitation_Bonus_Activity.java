/*
 * Shows the user's referral code, reward amounts and invitee list, and lets them share or copy
 * their own code or submit someone else's. Each onResume fetches the referral summary through
 * ReferralApi.mine, stores it in data, and bind redraws every section from it. share, copyCode and
 * showRules read that stored copy, so before the first successful load they either do nothing or
 * use defaults. Applying a code posts it and, on success, reloads so the apply card and the list
 * show the new state. The two tabs only switch which box is visible and start no loading.
 */
package com.calbetro.zagolive.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ReferralApi;
import com.calbetro.zagolive.utils.TimeAgo;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Invitation bonus screen. The earning unit is the referral code (the "ID").
 * The screen has three parts:
 *
 *  1. Share card   — your code/link + a COPY button for the code;
 *  2. Enter Invite ID — apply a friend's code (shown only while applying is allowed);
 *  3. What they get (Rewards tab) or your invitees list (Rank tab).
 */
public class Invitation_Bonus_Activity extends AppCompatActivity {

    /**
     * Starts the screen with no extras; everything it shows is fetched after it opens.
     */
    public static void open(Context context) {
        context.startActivity(new Intent(context, Invitation_Bonus_Activity.class));
    }

    private ReferralApi api;
    /**
     * Last successful summary from mine(); it stays null until a load succeeds, which is why
     * share, copyCode and showRules check it first.
     */
    private ReferralApi.Mine data;

    // Hero
    private TextView ticker, earn, desc;
    // Share card
    private TextView code, count, earned;
    // Rewards / rank
    private TextView empty;
    private LinearLayout list;
    private View rewardsBox, rank, tabRewards, tabRank;
    private TextView rewardsText, rankText;
    // Apply input
    private View applyCard;
    private TextView applyTitle;
    private EditText applyInput;

    /**
     * True while an apply request is in flight; apply returns early while it is set, so repeated
     * taps send only one request.
     */
    private boolean applying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_invitation_bonus);
        // Pads the root by the system bar insets, because edge-to-edge drawing would otherwise put
        // content under the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        api = ApiClient.get(this).create(ReferralApi.class);

        ticker = findViewById(R.id.invTickerId);
        earn   = findViewById(R.id.invEarnId);
        desc   = findViewById(R.id.invDescId);
        code   = findViewById(R.id.invCodeId);
        count  = findViewById(R.id.invCountId);
        earned = findViewById(R.id.invEarnedId);

        empty = findViewById(R.id.invEmptyId);
        list  = findViewById(R.id.invListId);

        applyCard  = findViewById(R.id.invApplyCardId);
        applyTitle = findViewById(R.id.invApplyTitleId);
        applyInput = findViewById(R.id.invApplyInputId);

        rewardsBox  = findViewById(R.id.invRewardsId);
        rank        = findViewById(R.id.invRankId);
        tabRewards  = findViewById(R.id.invTabRewardsId);
        tabRank     = findViewById(R.id.invTabRankId);
        rewardsText = findViewById(R.id.invTabRewardsTextId);
        rankText    = findViewById(R.id.invTabRankTextId);

        findViewById(R.id.invBackId).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        findViewById(R.id.invHelpId).setOnClickListener(v -> showRules());
        findViewById(R.id.invInviteId).setOnClickListener(v -> share());
        findViewById(R.id.invCopyId).setOnClickListener(v -> copyCode());
        findViewById(R.id.invApplyBtnId).setOnClickListener(v -> apply());
        tabRewards.setOnClickListener(v -> selectTab(true));
        tabRank.setOnClickListener(v -> selectTab(false));
        // Sets the Rewards tab styling and visibility at start, so the screen opens on Rewards.
        selectTab(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the counts and the invitee list each time
        // the user comes back, for example from a public profile opened from a row.
        load();
    }

    private void load() {
        api.mine().enqueue(new Callback<ReferralApi.Mine>() {
            @Override
            public void onResponse(Call<ReferralApi.Mine> c, Response<ReferralApi.Mine> r) {
                // Callbacks can arrive after the screen has closed; touching views or showing
                // toasts is skipped then.
                if (isFinishing() || isDestroyed()) return;
                if (!r.isSuccessful() || r.body() == null) {
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                data = r.body();
                bind(data);
            }

            @Override
            public void onFailure(Call<ReferralApi.Mine> c, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                toast(getString(R.string.no_internet));
            }
        });
    }

    /**
     * Every amount goes through safe, so a missing value appears as "0" in the formatted text
     * instead of "null".
     */
    private void bind(ReferralApi.Mine d) {
        earn.setText(getString(R.string.inv_per_friend, safe(d.rewardInviter)));
        desc.setText(getString(R.string.inv_desc, safe(d.rewardInvitee)));

        code.setText(getString(R.string.inv_my_id, d.code != null ? d.code : ""));
        count.setText(String.valueOf(d.invitedTotal));
        earned.setText(safe(d.earned));

        // The first invitee entry is used for the ticker as the latest join; with no invitees the
        // ticker shows a hint built from the inviter reward.
        ReferralApi.Invitee last = (d.invitees != null && !d.invitees.isEmpty()) ? d.invitees.get(0) : null;
        ticker.setText(last != null
                ? getString(R.string.inv_ticker_joined, nameOf(last), safe(last.reward))
                : getString(R.string.inv_ticker_hint, safe(d.rewardInviter)));
        // A TextView must be selected for marquee scrolling of its text to run.
        ticker.setSelected(true);

        // The server's canApply flag decides whether the apply card appears; applyHours is only
        // passed into its title.
        applyCard.setVisibility(d.canApply ? View.VISIBLE : View.GONE);
        applyTitle.setText(getString(R.string.inv_apply_title_amount, safe(d.rewardInvitee), d.applyHours));

        // bind runs again after every load, so old rows are cleared before new ones are added;
        // with no invitees the method stops after showing the empty label.
        list.removeAllViews();
        boolean none = d.invitees == null || d.invitees.isEmpty();
        empty.setVisibility(none ? View.VISIBLE : View.GONE);
        if (none) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        // Formats join dates as day and short month in English whatever the device locale, e.g. 5
        // March becomes "05 Mar".
        SimpleDateFormat fmt = new SimpleDateFormat("dd MMM", Locale.US);
        for (ReferralApi.Invitee p : d.invitees) {
            View row = inflater.inflate(R.layout.item_invitee, list, false);
            ImageView avatar = row.findViewById(R.id.inviteeAvatarId);
            Glide.with(avatar).load(p.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                    .into(avatar);

            ((TextView) row.findViewById(R.id.inviteeNameId)).setText(nameOf(p));
            // A null result from TimeAgo.parse drops the date part, giving e.g. "ID AB12" instead
            // of "ID AB12 · 05 Mar".
            Date joined = TimeAgo.parse(p.joinedAt);
            ((TextView) row.findViewById(R.id.inviteeMetaId))
                    .setText("ID " + (p.code != null ? p.code : "")
                            + (joined != null ? " · " + fmt.format(joined) : ""));
            ((TextView) row.findViewById(R.id.inviteeRewardId)).setText("+" + safe(p.reward));

            row.setOnClickListener(v -> {
                // Rows for invitees without an id do nothing when tapped.
                if (p.id != null) Public_Profile_Activity.open(this, p.id);
            });
            list.addView(row);
        }
    }

    /** Share the invite — code + link + the friend's reward. */
    private void share() {
        // Nothing to share until a code has loaded; a missing link becomes an empty string in the
        // share text.
        if (data == null || data.code == null) return;
        String text = getString(R.string.inv_share_text, safe(data.rewardInvitee),
                data.link != null ? data.link : "", data.code);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // A chooser is shown so the user picks the target app each time.
        startActivity(Intent.createChooser(send, getString(R.string.invite_now)));
    }

    private void copyCode() {
        if (data == null || data.code == null) return;
        ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb == null) return;
        cb.setPrimaryClip(ClipData.newPlainText("Probashi code", data.code));
        // Android 13 (API 33) and later show their own clipboard confirmation, so the toast is
        // shown only on older versions.
        if (Build.VERSION.SDK_INT < 33) toast(getString(R.string.id_copied));
    }

    private void apply() {
        if (applying) return;
        String value = applyInput.getText().toString().trim();
        if (value.isEmpty()) {
            toast(getString(R.string.inv_apply_hint));
            return;
        }
        // Set only after the empty-input check, so a rejected empty entry never blocks later taps.
        applying = true;
        api.apply(new ReferralApi.ApplyBody(value)).enqueue(new Callback<ReferralApi.ApplyResponse>() {
            @Override
            public void onResponse(Call<ReferralApi.ApplyResponse> c, Response<ReferralApi.ApplyResponse> r) {
                // Cleared before the finishing check so the flag can never stay set; onFailure
                // clears it the same way.
                applying = false;
                if (isFinishing() || isDestroyed()) return;
                if (r.isSuccessful() && r.body() != null) {
                    toast(r.body().message != null ? r.body().message : getString(R.string.inv_applied));
                    applyInput.setText("");
                    // Reloading re-runs bind, which can hide the apply card if canApply is now
                    // false and adds any new invitee row.
                    load();
                } else {
                    // A rejected code shows the server's message as extracted by errorOf.
                    toast(errorOf(r));
                }
            }

            @Override
            public void onFailure(Call<ReferralApi.ApplyResponse> c, Throwable t) {
                applying = false;
                if (isFinishing() || isDestroyed()) return;
                toast(getString(R.string.no_internet));
            }
        });
    }

    private void showRules() {
        // Before data has loaded the dialog uses "0" for both rewards and 72 hours.
        String per = data != null ? safe(data.rewardInviter) : "0";
        String inv = data != null ? safe(data.rewardInvitee) : "0";
        int hours = data != null ? data.applyHours : 72;
        new AlertDialog.Builder(this)
                .setTitle(R.string.how_to_invite)
                .setMessage(getString(R.string.inv_rules, per, inv, hours))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Only visuals change: the chosen tab gets the card background and a bold label, and resource
     * 0 clears the other tab's background.
     */
    private void selectTab(boolean rewards) {
        tabRewards.setBackgroundResource(rewards ? R.drawable.my_rewards_selected_card : 0);
        tabRank.setBackgroundResource(rewards ? 0 : R.drawable.my_rewards_selected_card);
        rewardsText.setTypeface(null, rewards ? Typeface.BOLD : Typeface.NORMAL);
        rankText.setTypeface(null, rewards ? Typeface.NORMAL : Typeface.BOLD);
        rewardsBox.setVisibility(rewards ? View.VISIBLE : View.GONE);
        rank.setVisibility(rewards ? View.GONE : View.VISIBLE);
    }

    private static String nameOf(ReferralApi.Invitee p) {
        // Falls back to the invitee's code, then to an empty string, when the name is null or
        // empty.
        return p.name != null && !p.name.isEmpty() ? p.name : (p.code != null ? p.code : "");
    }

    private static String safe(String s) {
        return s != null ? s : "0";
    }

    /**
     * Reads "message" from the JSON error body: a string is returned as is, and a non-empty array
     * gives its first item, e.g. {"message":["Invalid code"]} yields "Invalid code". A missing
     * body, any other type, an empty array or any exception while parsing falls through to the
     * generic error text.
     */
    private String errorOf(Response<?> r) {
        try {
            if (r.errorBody() != null) {
                JSONObject o = new JSONObject(r.errorBody().string());
                Object m = o.opt("message");
                if (m instanceof String) return (String) m;
                if (m instanceof JSONArray && ((JSONArray) m).length() > 0)
                    return ((JSONArray) m).optString(0);
            }
        } catch (Exception ignored) {}
        return getString(R.string.something_went_wrong);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
