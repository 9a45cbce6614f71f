/*
 * Shows the diamond balance and a stars figure derived from it, and routes to the recharge,
 * recharge history and withdraw screens. The profile is reloaded through UserRepository on every
 * onResume, using the users instance created in onCreate, which the lifecycle runs first. The
 * withdraw button checks the withdraw feature flag from AppConfigManager on each click, not once
 * at creation.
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
import com.calbetro.zagolive.activity.diamond_seller.Diamond_Activity;
import com.calbetro.zagolive.activity.diamond_seller.Diamond_History_Activity;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.Numbers;

/** Wallet: diamond and star balances, with recharge, recharge history and withdraw. */
public class My_Wallet_Activity extends AppCompatActivity {

    /**
     * Created in onCreate and reused by each onResume load.
     */
    private UserRepository users;
    private TextView diamonds, stars;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_my_wallet);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        users = new UserRepository(this);
        diamonds = findViewById(R.id.walletDiamondsId);
        stars = findViewById(R.id.walletStarsId);

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        // Recharge and history open with no check; only withdraw is gated.
        findViewById(R.id.walletRechargeId).setOnClickListener(v ->
                startActivity(new Intent(this, Diamond_Activity.class)));
        findViewById(R.id.walletHistoryId).setOnClickListener(v ->
                startActivity(new Intent(this, Diamond_History_Activity.class)));
        findViewById(R.id.walletWithdrawId).setOnClickListener(v -> {
            // The same gate as the profile's withdraw row.
            if (!AppConfigManager.get(this).isFeatureOn("withdraw")) {
                Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                return;
            }
            startActivity(new Intent(this, Withdraw_Activity.class));
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fresh each time, so a recharge or withdraw made meanwhile shows on return.
        users.loadMyProfile(false, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) {
                if (isFinishing()) return;
                // Stars are derived from the diamond balance, as on the profile.
                long balance = me.wallet("DIAMOND");
                diamonds.setText(Numbers.compact(balance));
                stars.setText(Numbers.compact(Numbers.starsFor(balance)));
            }
            @Override public void onError(String message) {
                // Errors show the repository's message as is, and the numbers already shown stay.
                if (!isFinishing()) Toast.makeText(My_Wallet_Activity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
