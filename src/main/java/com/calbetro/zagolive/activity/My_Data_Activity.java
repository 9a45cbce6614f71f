/*
 * Fetches the own profile through UserRepository and fills fixed text views with the level, the
 * follower, following, friend and visitor counts, the lifetime recharge, spent and earned totals,
 * and the account creation date. bind formats counts with Numbers.compact and lifetime totals with
 * Numbers.grouped, and substitutes empty Counts or Stats objects when the profile lacks them. set
 * looks up a TextView by id on each call.
 */
package com.calbetro.zagolive.activity;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.Dates;
import com.calbetro.zagolive.utils.Numbers;

/** My data: level, social counts, lifetime diamond totals and join date, all from the own profile. */
public class My_Data_Activity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_data);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());

        // Fresh numbers: the cached profile is not used.
        new UserRepository(this).loadMyProfile(false, new UserRepository.Result<ApiModels.MeResponse>() {
            // Both callbacks check isFinishing, so a late result does not touch the views of a
            // closing screen.
            @Override public void onSuccess(ApiModels.MeResponse me) { if (!isFinishing()) bind(me); }
            @Override public void onError(String message) {
                if (!isFinishing()) Toast.makeText(My_Data_Activity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A missing level or level name falls back to the level-zero string.
     */
    private void bind(ApiModels.MeResponse me) {
        set(R.id.myDataLevelId, me.level != null && me.level.name != null ? me.level.name : getString(R.string.level_zero));
        // Missing counts or stats read as zero.
        ApiModels.Counts counts = me.counts != null ? me.counts : new ApiModels.Counts();
        set(R.id.myDataFollowersId, Numbers.compact(counts.followers));
        set(R.id.myDataFollowingId, Numbers.compact(counts.following));
        set(R.id.myDataFriendsId, Numbers.compact(counts.friends));
        set(R.id.myDataVisitorsId, Numbers.compact(counts.visitors));
        // A fresh Stats object stands in for missing stats, as Counts does above, so no field read
        // hits null.
        ApiModels.Stats stats = me.stats != null ? me.stats : new ApiModels.Stats();
        set(R.id.myDataRechargeId, Numbers.grouped(stats.lifetimeRecharge));
        set(R.id.myDataSpentId, Numbers.grouped(stats.lifetimeSpent));
        set(R.id.myDataEarnedId, Numbers.grouped(stats.lifetimeEarned));
        set(R.id.myDataJoinedId, me.account != null ? Dates.shortDate(me.account.createdAt) : "");
    }

    /**
     * Casts to TextView, so every id passed must name a TextView in activity_my_data.
     */
    private void set(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
