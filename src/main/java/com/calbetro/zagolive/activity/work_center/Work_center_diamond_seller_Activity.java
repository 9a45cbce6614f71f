/*
 * Shows a diamond seller's work-center page with the user's name, ID and seller-credit balance,
 * and links to the recharge, deposit, KYC, policy, history and support screens. onCreate binds the
 * views, attaches click handlers, loads the profile and starts an asynchronous request for the
 * support URL. The profile is requested again in every onResume, so the balance is refreshed each
 * time the page returns to the foreground. The support URL is stored in a field once the links
 * request completes or fails, and the support button reads that field when it is tapped.
 */
package com.calbetro.zagolive.activity.work_center;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.custom.Constant;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.Link;
import com.calbetro.zagolive.network.model.LinksResponse;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Work_center_diamond_seller_Activity extends AppCompatActivity {

    Context context;
    private ImageView backButton;
    LinearLayout diamondRecharge,depositDiamond,KYC ,platformPolicy,support;
    ConstraintLayout rechargeHistory;
    /**
     * Null until fetchUpdateLinkFromApi's callback runs. A tap on support before then shows the
     * "not available" toast instead of opening a browser.
     */
    private String supportLink;


    private TextView userNameTV, userIDTV, userDiamondsTV;
    private static final String TAG = "Work_center_diamond_seller_Activity";

    /**
     * Assigned to supportLink whenever the links API gives no usable URL, so after any completed
     * or failed request supportLink holds a value.
     */
    private static final String DEMO_FALLBACK_URL = Constant.SUPPORT_LINK;
    private static final String REMOTE_CONFIG_KEY = Constant.customer_support;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_work_center_diamond_seller);
        // Pads the root view by the system-bar insets, so that with edge-to-edge enabled the
        // content is not drawn under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });


        // initViews must run first because clickListener and the profile callback use the view
        // fields it assigns.
        initViews();
        clickListener();
        loadUserData();
        fetchUpdateLinkFromApi();

    }

    private void initViews() {
        context = this;
        backButton = findViewById(R.id.backButtonId);
        diamondRecharge = findViewById(R.id.diamondRechargeId);
        depositDiamond = findViewById(R.id.depositDiamondId);
        KYC = findViewById(R.id.KYCId);
        platformPolicy = findViewById(R.id.platformPolicyId);
        rechargeHistory = findViewById(R.id.rechargeHistoryId);
        support = findViewById(R.id.supportId);

        userNameTV = findViewById(R.id.userNameTVId);
        userIDTV = findViewById(R.id.userIDTVId);
        userDiamondsTV = findViewById(R.id.userDiamondsTVId);
    }

    private void clickListener() {
        backButton.setOnClickListener(v -> {
            finish();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });
        rechargeHistory.setOnClickListener(view -> {
            Intent intent = new Intent(Work_center_diamond_seller_Activity.this, Work_center_Recharge_histoy_Activity.class);
            startActivity(intent);
        });

        platformPolicy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Work_center_diamond_seller_Activity.this, Platform_policy_Activity.class);
                startActivity(intent);
            }
        });

        KYC.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(Work_center_diamond_seller_Activity.this, KYC_Activity.class);
                startActivity(intent);
            }
        });

        diamondRecharge.setOnClickListener(view -> {
            Intent intent = new Intent(Work_center_diamond_seller_Activity.this, Work_center_diamond_recharge_Activity.class);
            startActivity(intent);
        });

        depositDiamond.setOnClickListener(view -> {
            // The deposit screen opens only when the remote "sellerDeposit" feature flag is on.
            // Otherwise the tap only shows a "coming soon" toast.
            if (!AppConfigManager.get(this).isFeatureOn("sellerDeposit")) {
                Toast.makeText(this, R.string.coming_soon, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, Deposit_Diamond_Activity.class);
            startActivity(intent);
        });

        support.setOnClickListener(v -> {
            // A null or empty link is treated as unavailable. Any other string is parsed as a URI
            // and handed to whatever app handles ACTION_VIEW.
            if (supportLink != null && !supportLink.isEmpty()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(supportLink));
                startActivity(i);
            } else { Toast.makeText(context, "Support link not available", Toast.LENGTH_SHORT).show(); }
        });
    }

    private void loadUserData() {
        new UserRepository(this).loadMyProfile(true,
                new UserRepository.Result<ApiModels.MeResponse>() {
                    @Override public void onSuccess(ApiModels.MeResponse me) {
                        // The profile callback can arrive after the user has left the page, so it
                        // touches no views once the activity is finishing or destroyed.
                        if (isFinishing() || isDestroyed()) return;

                        // Each field is written only when present, so a missing name or ID leaves
                        // the text the view already had.
                        if (me.profile != null && me.profile.name != null && !me.profile.name.isEmpty()) {
                            userNameTV.setText(me.profile.name);
                        }
                        if (me.account != null && me.account.id != null) {
                            userIDTV.setText(getString(R.string.id) + ": " + me.account.id);
                        }

                        // Seller wallet balance shown on this page
                        double sellerDiamonds = me.wallet("SELLER_CREDIT") ;
                        // The balance always comes from the "SELLER_CREDIT" wallet and is shown
                        // with Indian-style digit grouping.
                        userDiamondsTV.setText(formatSouthAsianStyle(sellerDiamonds));
                    }

                    // On error nothing is shown, and the views keep their previous values.
                    @Override public void onError(String message) {
                    }
                });
    }

    private void fetchUpdateLinkFromApi() {
        Log.d(TAG, "Attempting to fetch update link from API...");

        // Uses the key from Constant.customer_support. The callback runs after onCreate returns,
        // so supportLink is filled in later.
        ApiClient.get(context).getApiService().getLinks(REMOTE_CONFIG_KEY).enqueue(new Callback<LinksResponse>() {
            @Override
            public void onResponse(Call<LinksResponse> call, Response<LinksResponse> response) {
                // 1. Check network success and the API's own success flag
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // 2. Ensure data isn't empty
                    List<Link> links = response.body().getData();
                    // Only the first link in the list is used, even when the response carries more
                    // than one.
                    if (links != null && !links.isEmpty()) {

                        // 3. Get the first link from the 'data' list
                        supportLink = links.get(0).getLinkUrl();
                        Log.d(TAG, "Update URL fetched from API: " + supportLink);

                    } else {
                        Log.w(TAG, "API returned success but no data for " + REMOTE_CONFIG_KEY);
                        // An empty or missing list is handled like a failed call, and the fallback
                        // URL is stored.
                        useDemoFallback();
                    }
                } else {
                    Log.e(TAG, "API call unsuccessful/failed structure. Falling back to Firebase.");
                    useDemoFallback();
                }
            }

            @Override
            public void onFailure(Call<LinksResponse> call, Throwable t) {
                Log.e(TAG, "API network failure. Falling back to Firebase.", t);
                // Network errors such as timeouts or no connection also end in the fallback, so
                // support works offline with the default URL.
                useDemoFallback();
            }
        });
    }

    private void useDemoFallback() {
        supportLink = DEMO_FALLBACK_URL;
        Log.d(TAG, "Using Tertiary (Demo) fallback URL: " + supportLink);
    }

    private String formatSouthAsianStyle(double number) {
        // Rounds to two decimals before taking the floor, so a value like 5.996 becomes 6.00 and
        // gives an integer part of 6. For example, 1234567.5 gives an integer part of 1234567.
        long longPart = (long) Math.floor(Math.round(number * 100) / 100.0);
        String str = String.valueOf(longPart);
        int len = str.length();
        // Values below 1000 form a single group and still get their fraction (12.5 -> "12.50").

        StringBuilder res = new StringBuilder();
        // First 3 digits from the right
        res.append(str.substring(Math.max(0, len - 3)));
        // For 1234567, the digit string has length 7, res starts as "567" and remaining is 4.
        int remaining = len - 3;

        // Groups of 2
        for (int i = remaining; i > 0; i -= 2) {
            // Each step moves two digits left and prepends them plus a comma. Continuing the
            // example, i=4 prepends "34," and i=2 prepends "12,", which gives "12,34,567". When
            // one digit is left over, start is clamped to 0.
            int start = Math.max(0, i - 2);
            res.insert(0, ",");
            res.insert(0, str.substring(start, i));
        }

        // This is measured from the original number, so 1234567.5 gives 0.5. After rounding
        // carries into longPart (5.996 gives 6), the difference is negative and is skipped.
        double fraction = number - longPart;
        // A fraction must exceed 0.01 to be shown, so 5.01 prints as "5". For 0.5, "0.50" is
        // trimmed to ".50", which gives "12,34,567.50".
        if (fraction > 0.01) {
            // Locale.US guarantees a '.' separator, which the "0." check relies on. A fraction
            // that rounds up to a whole unit is already carried into longPart (5.996 gives "6").
            String fractionStr = String.format(Locale.US, "%.2f", fraction);
            if (fractionStr.startsWith("0.")) {
                res.append(fractionStr.substring(1));
            }
        }
        return res.toString();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Also runs right after onCreate on the first start, so the profile is requested twice
        // then, and once on every later return to the page.
        loadUserData();
    }

}
