/*
 * Fetches the signed-in user's referral rewards and invite code once, when the screen opens, and
 * shares them as a plain-text invite through the system chooser. The response is kept in `data`.
 * The callback fills the three text views from it, and the invite button reads it again to build
 * the share text. Until a successful answer arrives, `share()` finds `data` null and does nothing.
 */
package com.calbetro.zagolive.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ReferralApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Personalized invitation: the gift each side gets (mine per friend, the friend's on joining) and
 * my code, shared as one invite message.
 */
public class Activity_Invitation_Gift_Activity extends AppCompatActivity {

    private ReferralApi.Mine data;
    private TextView mine, friend, code;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_invitation_gift);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        mine = findViewById(R.id.giftInviterRewardId);
        friend = findViewById(R.id.giftInviteeRewardId);
        code = findViewById(R.id.giftCodeId);
        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        findViewById(R.id.giftInviteId).setOnClickListener(v -> share());

        // Each callback first checks `isFinishing`, so an answer that lands after the user has
        // left neither toasts nor writes to the views.
        ApiClient.get(this).create(ReferralApi.class).mine().enqueue(new Callback<ReferralApi.Mine>() {
            @Override public void onResponse(Call<ReferralApi.Mine> c, Response<ReferralApi.Mine> r) {
                if (isFinishing()) return;
                // A non-2xx status and an empty body both count as failure. `data` stays null, so
                // the invite button stays inert.
                if (!r.isSuccessful() || r.body() == null) {
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                data = r.body();
                // A missing reward amount is shown as "0" through `safe()`. A missing code is
                // shown as an empty string instead.
                mine.setText(getString(R.string.inv_per_friend, safe(data.rewardInviter)));
                friend.setText(getString(R.string.inv_desc, safe(data.rewardInvitee)));
                code.setText(getString(R.string.inv_my_id, data.code != null ? data.code : ""));
            }
            @Override public void onFailure(Call<ReferralApi.Mine> c, Throwable t) {
                if (!isFinishing()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void share() {
        // Nothing to share before the code has loaded.
        if (data == null || data.code == null) return;
        // The format arguments are the friend's reward, the link (empty when absent) and the code,
        // in that order. The code is known to be non-null here because of the guard above.
        String text = getString(R.string.inv_share_text, safe(data.rewardInvitee),
                data.link != null ? data.link : "", data.code);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, getString(R.string.invite_now)));
    }

    /**
     * Reward amounts arrive as strings and may be null. A null one is shown as "0" rather than as
     * the text "null".
     */
    private static String safe(String s) {
        return s != null ? s : "0";
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
