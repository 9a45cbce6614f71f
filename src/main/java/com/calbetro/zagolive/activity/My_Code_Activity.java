/*
 * Shows the user's referral code and invite link, fetched once through ReferralApi.mine, and lets
 * them copy either or share both. The fetched response is kept in data, which the copy and share
 * handlers read, so their clicks act only after a successful load has set it. copy puts the text
 * on the clipboard and toasts only on older Android; share opens a chooser with a text formatted
 * from the invitee reward, the link and the code.
 */
package com.calbetro.zagolive.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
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

/** My referral code and invite link, to copy or share. */
public class My_Code_Activity extends AppCompatActivity {

    /**
     * Null until the first successful response; a failed call leaves it null for the screen's
     * lifetime.
     */
    private ReferralApi.Mine data;
    private TextView code, link;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_code);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        code = findViewById(R.id.myCodeId);
        link = findViewById(R.id.myCodeLinkId);
        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        // Copy and share do nothing until the code has loaded.
        findViewById(R.id.myCodeCopyId).setOnClickListener(v -> {
            if (data != null && data.code != null) copy(data.code);
        });
        findViewById(R.id.myCodeLinkCopyId).setOnClickListener(v -> {
            if (data != null && data.link != null) copy(data.link);
        });
        findViewById(R.id.myCodeShareId).setOnClickListener(v -> share());

        ApiClient.get(this).create(ReferralApi.class).mine().enqueue(new Callback<ReferralApi.Mine>() {
            @Override public void onResponse(Call<ReferralApi.Mine> c, Response<ReferralApi.Mine> r) {
                if (isFinishing()) return;
                // An error status or missing body toasts and leaves data null, so copy and share
                // stay inert.
                if (!r.isSuccessful() || r.body() == null) {
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                data = r.body();
                // A null code or link shows as blank text.
                code.setText(data.code != null ? data.code : "");
                link.setText(data.link != null ? data.link : "");
            }
            @Override public void onFailure(Call<ReferralApi.Mine> c, Throwable t) {
                if (!isFinishing()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void share() {
        // Share needs a code but not a link: a missing link is formatted as an empty string and a
        // missing invitee reward as 0.
        if (data == null || data.code == null) return;
        String text = getString(R.string.inv_share_text, data.rewardInvitee != null ? data.rewardInvitee : "0",
                data.link != null ? data.link : "", data.code);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick the target app each time rather than a default.
        startActivity(Intent.createChooser(send, getString(R.string.invite_now)));
    }

    private void copy(String text) {
        ClipboardManager cb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null; then nothing is copied and no toast is shown.
        if (cb == null) return;
        // The same clip label is used for both the code and the link.
        cb.setPrimaryClip(ClipData.newPlainText("code", text));
        // Android 13 and later confirm copies themselves.
        if (Build.VERSION.SDK_INT < 33) toast(getString(R.string.chat_copied));
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
