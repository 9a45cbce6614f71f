/*
 * Shows the user's diamond balance, country and last recharge, and links to the history, reseller
 * and package screens. The summary is fetched again on every resume. A reply arrives on a Retrofit
 * callback, and only a non-null body for an activity that is not finishing reaches show(), which
 * fills the three text views. The card and Google rows pass a method constant to
 * Diamond_Package_Activity.open. comingSoon is static so that the package screen can reuse the
 * same toast.
 */
package com.calbetro.zagolive.activity.diamond_seller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Recharge_from_Reseller_Activity;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TopUpApi;
import com.calbetro.zagolive.utils.Numbers;

import java.text.NumberFormat;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Buy-diamonds landing page. The balance and last recharge come from
 * {@link TopUpApi#summary()}; the card and google rows open
 * {@link Diamond_Package_Activity}, the seller row opens the reseller screen.
 */
public class Diamond_Activity extends AppCompatActivity {

    public static String imFrom = "";

    /**
     * Retrofit service for the top-up endpoints, created once in onCreate and reused by each
     * summary request.
     */
    private TopUpApi api;
    private TextView balance;
    private TextView lastRecharge;
    private TextView country;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_diamond);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        api = ApiClient.get(this).create(TopUpApi.class);
        balance = findViewById(R.id.diamondBalanceTVId);
        lastRecharge = findViewById(R.id.myLastRechargeTVId);
        country = findViewById(R.id.countryNameTVId);

        findViewById(R.id.backButtonId).setOnClickListener(v -> finish());
        findViewById(R.id.history).setOnClickListener(v ->
                startActivity(new Intent(this, Diamond_History_Activity.class)));

        findViewById(R.id.diamondSellerId).setOnClickListener(v ->
                startActivity(new Intent(this, Recharge_from_Reseller_Activity.class)));
        findViewById(R.id.visaMasterCardId).setOnClickListener(v ->
                Diamond_Package_Activity.open(this, Diamond_Package_Activity.METHOD_CARD));
        findViewById(R.id.googlePayId).setOnClickListener(v ->
                Diamond_Package_Activity.open(this, Diamond_Package_Activity.METHOD_GOOGLE));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The fetch runs here rather than in onCreate, so returning from the package or history
        // screens refreshes the balance.
        loadSummary();
    }

    private void loadSummary() {
        api.summary().enqueue(new Callback<TopUpApi.Summary>() {
            @Override public void onResponse(Call<TopUpApi.Summary> call, Response<TopUpApi.Summary> response) {
                // The isFinishing check skips view updates once the screen is closing. A null
                // body, which Retrofit gives for non-2xx replies, leaves the previous text in
                // place.
                if (isFinishing() || response.body() == null) return;
                show(response.body());
            }
            // A failed request is ignored, so the views keep whatever they last showed.
            @Override public void onFailure(Call<TopUpApi.Summary> call, Throwable t) { }
        });
    }

    private void show(TopUpApi.Summary s) {
        // Groups digits in the default locale, so 12345 diamonds shows as "12,345" on a US-English
        // device.
        balance.setText(NumberFormat.getInstance(Locale.getDefault()).format(s.diamonds));
        // A null or empty country shows an em dash instead of a blank field.
        country.setText(s.country != null && !s.country.isEmpty() ? s.country : "\u2014");
        if (s.lastRecharge == null) {
            // With no last recharge the line is removed from the layout rather than shown empty.
            lastRecharge.setVisibility(View.GONE);
        } else {
            lastRecharge.setVisibility(View.VISIBLE);
            // The currency and a trailing space are prefixed only when the currency is non-null,
            // so "USD" with 4.99 gives "USD 4.99" and a null currency gives "4.99".
            String money = (s.lastRecharge.currency == null ? "" : s.lastRecharge.currency + " ")
                    + NumberFormat.getInstance(Locale.getDefault()).format(s.lastRecharge.amount);
            // The format string gets the compacted diamond count first and the money text second.
            lastRecharge.setText(getString(R.string.last_recharge_fmt, Numbers.compact(s.lastRecharge.diamonds), money));
        }
    }

    /** Shows the "coming soon" toast. */
    static void comingSoon(AppCompatActivity a) {
        // Any AppCompatActivity can be the toast context, and Diamond_Package_Activity passes
        // itself.
        Toast.makeText(a, R.string.coming_soon_toast, Toast.LENGTH_SHORT).show();
    }
}
