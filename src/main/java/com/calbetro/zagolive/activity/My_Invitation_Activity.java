/*
 * Calls ReferralApi.mine once and shows the referral totals in three text views plus a
 * RecyclerView of invitees. The invitees list is shared state: bind replaces its contents and
 * notifies the adapter, and the inner Adapter and Holder read that same list by position. Exactly
 * one of the list and the empty note is visible, chosen by whether the list ended up empty.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ReferralApi;
import com.calbetro.zagolive.utils.Dates;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** My invitations: totals (all, today, earned) and the friends who joined with my code. */
public class My_Invitation_Activity extends AppCompatActivity {

    /**
     * Owned by the activity and changed only in bind; the adapter holds no copy, so it must be
     * notified after every change.
     */
    private final List<ReferralApi.Invitee> invitees = new ArrayList<>();
    /**
     * Created with the activity so the RecyclerView has an adapter before data arrives; it reports
     * zero items until bind fills the list.
     */
    private final Adapter adapter = new Adapter();
    private TextView total, today, earned, empty;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_invitation);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        total = findViewById(R.id.invitationTotalId);
        today = findViewById(R.id.invitationTodayId);
        earned = findViewById(R.id.invitationEarnedId);
        empty = findViewById(R.id.invitationEmptyId);
        list = findViewById(R.id.invitationListId);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());

        ApiClient.get(this).create(ReferralApi.class).mine().enqueue(new Callback<ReferralApi.Mine>() {
            @Override public void onResponse(Call<ReferralApi.Mine> c, Response<ReferralApi.Mine> r) {
                if (isFinishing()) return;
                if (r.isSuccessful() && r.body() != null) bind(r.body());
                else toast(getString(R.string.something_went_wrong));
            }
            @Override public void onFailure(Call<ReferralApi.Mine> c, Throwable t) {
                if (!isFinishing()) toast(getString(R.string.no_internet));
            }
        });
    }

    private void bind(ReferralApi.Mine d) {
        // Both counts are printed with String.valueOf as they come; earned is shown as given, or 0
        // when missing.
        total.setText(String.valueOf(d.invitedTotal));
        today.setText(String.valueOf(d.invitedToday));
        earned.setText(d.earned != null ? d.earned : "0");
        // Clearing before addAll replaces rather than appends, so a second bind would not
        // duplicate rows; null invitees leave the list empty.
        invitees.clear();
        if (d.invitees != null) invitees.addAll(d.invitees);
        // A full notify is used because the whole list may change, including its size.
        adapter.notifyDataSetChanged();
        // Example: zero invitees shows the empty note and hides the list; three invitees do the
        // reverse.
        empty.setVisibility(invitees.isEmpty() ? View.VISIBLE : View.GONE);
        list.setVisibility(invitees.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching, since RecyclerView attaches item views itself.
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_invitee, parent, false));
        }

        @Override public void onBindViewHolder(Holder h, int position) { h.bind(invitees.get(position)); }

        @Override public int getItemCount() { return invitees.size(); }
    }

    private class Holder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name, meta, reward;

        Holder(View v) {
            super(v);
            avatar = v.findViewById(R.id.inviteeAvatarId);
            name = v.findViewById(R.id.inviteeNameId);
            meta = v.findViewById(R.id.inviteeMetaId);
            reward = v.findViewById(R.id.inviteeRewardId);
        }

        void bind(ReferralApi.Invitee p) {
            // Glide shows the sample profile image while loading and when loading fails.
            Glide.with(avatar).load(p.avatarUrl)
                    .placeholder(R.drawable.sample_profile_img).error(R.drawable.sample_profile_img)
                    .into(avatar);
            String code = p.code != null ? p.code : "";
            // A null or empty name falls back to the code, which itself falls back to an empty
            // string.
            name.setText(p.name != null && !p.name.isEmpty() ? p.name : code);
            String joined = Dates.shortDate(p.joinedAt);
            // Example: for code AB12 with no join date (shortDate returning an empty string) only
            // the id prefix line shows; with a date, the prefix, a middle dot and the short date.
            meta.setText(joined.isEmpty() ? getString(R.string.id_prefix, code)
                    : getString(R.string.id_prefix, code) + " · " + joined);
            // The reward always shows with a leading plus, so a missing one reads +0.
            reward.setText("+" + (p.reward != null ? p.reward : "0"));
        }
    }
}
