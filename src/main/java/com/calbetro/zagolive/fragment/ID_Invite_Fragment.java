/*
 * Loads my referral code once the view is built, shows the code and the invitee reward, and lets
 * the copy and share buttons use the loaded data. Both buttons do nothing until a successful
 * response has filled data. Each network callback returns early once the fragment is no longer
 * added.
 */
package com.calbetro.zagolive.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ReferralApi;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Invite by ID: my referral code, what a friend gets with it, copy and share. */
public class ID_Invite_Fragment extends Fragment {

    /**
     * Null until the referral request succeeds with a body; copy() and share() both read it and
     * return early while it or its code is null.
     */
    private ReferralApi.Mine data;
    private TextView code, reward;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_i_d__invite_, container, false);
        code = view.findViewById(R.id.idInviteCodeId);
        reward = view.findViewById(R.id.idInviteRewardId);
        view.findViewById(R.id.idInviteCopyId).setOnClickListener(v -> copy());
        view.findViewById(R.id.idInviteShareId).setOnClickListener(v -> share());

        // The request starts on each view creation and its result writes into code and reward, so
        // those lookups must come before it.
        ApiClient.get(requireContext()).create(ReferralApi.class).mine().enqueue(new Callback<ReferralApi.Mine>() {
            @Override public void onResponse(Call<ReferralApi.Mine> c, Response<ReferralApi.Mine> r) {
                if (!isAdded()) return;
                if (!r.isSuccessful() || r.body() == null) {
                    toast(getString(R.string.something_went_wrong));
                    return;
                }
                // A missing code shows as an empty field, and a missing invitee reward shows as
                // "0" inside the inv_desc text.
                data = r.body();
                code.setText(data.code != null ? data.code : "");
                reward.setText(getString(R.string.inv_desc, data.rewardInvitee != null ? data.rewardInvitee : "0"));
            }
            @Override public void onFailure(Call<ReferralApi.Mine> c, Throwable t) {
                if (isAdded()) toast(getString(R.string.no_internet));
            }
        });
        return view;
    }

    private void copy() {
        if (data == null || data.code == null) return;
        ClipboardManager cb = (ClipboardManager) requireContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cb == null) return;
        // The clip carries only the code, under the label "code", not the reward or link.
        cb.setPrimaryClip(ClipData.newPlainText("code", data.code));
        // Android 13 and later confirm copies themselves.
        if (Build.VERSION.SDK_INT < 33) toast(getString(R.string.id_copied));
    }

    private void share() {
        if (data == null || data.code == null) return;
        // The shared text fills inv_share_text with the reward (or "0"), the link (or empty) and
        // the code, in that order; the chooser lets the user pick the receiving app.
        String text = getString(R.string.inv_share_text, data.rewardInvitee != null ? data.rewardInvitee : "0",
                data.link != null ? data.link : "", data.code);
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(send, getString(R.string.invite_now)));
    }

    private void toast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }
}
