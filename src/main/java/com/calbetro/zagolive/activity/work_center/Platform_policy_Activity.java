/*
 * Shows a seller's total purchased diamonds, policy points and progress toward the next policy
 * milestone. onCreate fetches the policy status once. On a successful response updateUI fills the
 * summary views and finds the next milestone, the first listed policy whose target is above the
 * purchased total. It then passes the policies, that total and the claimed milestones to the
 * adapter for the list. Nothing is updated when the response has no progress object.
 */
package com.calbetro.zagolive.activity.work_center;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.ProgressBar;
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
import com.calbetro.zagolive.adaptar.PlatformPolicyAdapter;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.ApiService;
import com.calbetro.zagolive.network.model.PolicyStatusResponse;
import com.calbetro.zagolive.utils.Numbers;

import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Platform_policy_Activity extends AppCompatActivity {

    private ImageView backButton;
    private TextView totalPurchasedTv, totalPointsTv, nextMilestoneTv;
    private ProgressBar policyProgressBar;
    private RecyclerView policyRV;
    private PlatformPolicyAdapter adapter;
    private ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_platform_policy);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        apiService = ApiClient.get(this).getApiService();
        initViews();
        fetchPolicyStatus();
    }

    private void initViews() {
        backButton         = findViewById(R.id.backButtonId);
        totalPurchasedTv   = findViewById(R.id.totalPurchasedTv);
        totalPointsTv      = findViewById(R.id.totalPointsTv);
        nextMilestoneTv    = findViewById(R.id.nextMilestoneTv);
        policyProgressBar  = findViewById(R.id.policyProgressBar);
        policyRV           = findViewById(R.id.policyRV);
        backButton.setOnClickListener(v -> finish());
        policyRV.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlatformPolicyAdapter(this);
        policyRV.setAdapter(adapter);
    }

    private void fetchPolicyStatus() {
        apiService.getSellerPolicyStatus().enqueue(new Callback<PolicyStatusResponse>() {
            @Override
            public void onResponse(Call<PolicyStatusResponse> call, Response<PolicyStatusResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    updateUI(response.body());
                }
            }
            @Override
            public void onFailure(Call<PolicyStatusResponse> call, Throwable t) {
                Toast.makeText(Platform_policy_Activity.this, "Failed to load policy data", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUI(PolicyStatusResponse data) {
        PolicyStatusResponse.PolicyProgress progress = data.getProgress();
        List<PolicyStatusResponse.PlatformPolicy> policies = data.getPolicies();

        if (progress != null) {
            totalPurchasedTv.setText(Numbers.compact((long) progress.getTotalPurchasedDiamonds()));
            // Points are shown with two decimals in the device locale, e.g. 12.5 gives '12.50', or
            // '12,50' in comma-decimal locales.
            totalPointsTv.setText(String.format(Locale.getDefault(), "%.2f", progress.getTotalPolicyPoints()));

            PolicyStatusResponse.PlatformPolicy nextMilestone = null;
            if (policies != null) {
                // Takes the first policy in server order whose target is above the purchased
                // total; a target equal to the total counts as reached. E.g. a total of 1500 with
                // targets 1000, 5000 and 10000 picks 5000.
                for (PolicyStatusResponse.PlatformPolicy p : policies) {
                    if (progress.getTotalPurchasedDiamonds() < p.getTargetDiamonds()) {
                        nextMilestone = p;
                        break;
                    }
                }
            }

            if (nextMilestone != null) {
                // The bar takes this percentage cut to an int. The text shows it with one decimal,
                // followed by the target in compact form.
                double percent = (progress.getTotalPurchasedDiamonds() / nextMilestone.getTargetDiamonds()) * 100.0;
                policyProgressBar.setProgress((int) percent);
                nextMilestoneTv.setText(String.format(Locale.getDefault(), "%.1f%% to next milestone (%s)", 
                        percent, formatTarget(nextMilestone.getTargetDiamonds())));
            } else {
                // When no policy lies above the total, including when the policy list is null, the
                // bar is filled and the all-achieved text is shown.
                policyProgressBar.setProgress(100);
                nextMilestoneTv.setText("All milestones achieved!");
            }

            if (policies != null) {
                // The adapter gets the list only when it is non-null, so a missing list keeps
                // whatever the adapter held before.
                adapter.setData(policies, progress.getTotalPurchasedDiamonds(), progress.getClaimedMilestones());
            }
        }
    }

    /**
     * Compacts a target for the milestone text. A million or more becomes whole millions, a
     * thousand or more becomes whole thousands, and anything smaller is the integer value: 5000
     * gives '5K', 2000000 gives '2M', 750 gives '750'. %.0f rounds, so 1500 gives '2K'.
     */
    private String formatTarget(double val) {
        if (val >= 1000000) return String.format(Locale.getDefault(), "%.0fM", val / 1000000.0);
        if (val >= 1000) return String.format(Locale.getDefault(), "%.0fK", val / 1000.0);
        return String.valueOf((int)val);
    }
}
