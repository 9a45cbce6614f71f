/*
 * Screen that lets the user enter the host, agency or diamond-seller work areas, or reach customer
 * support. onCreate binds the views, attaches click handlers and then loads the profile. The
 * loaded role and seller-verified flag are kept in fields that every click handler reads, so
 * clicks before the profile arrives are judged as if the user had no role. Each area opens its
 * screen only when the role allows it and the remote feature flag is on; otherwise a toast
 * explains why. Remote config is refreshed in onCreate and again on each resume.
 */
package com.calbetro.zagolive.activity.work_center;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Host_Requiest_Activity;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.AppLinkManager;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;

public class Work_center_Activity extends AppCompatActivity {

    private static final String ROLE_HOST = "HOST";
    private static final String ROLE_AGENCY = "AGENCY";
    private static final String ROLE_RESELLER = "DIAMOND_SELLER";

    private UserRepository userRepository;

    private LinearLayout hostArea, agencyArea, resellerArea, contactArea;
    private ImageView hostIcon, agencyIcon, resellerIcon;

    /**
     * Starts empty rather than null so the equalsIgnoreCase checks are always safe to call; an
     * empty role matches none of the three constants.
     */
    private String role = "";
    private boolean resellerVerified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_work_center);

        getWindow().setStatusBarColor(Color.WHITE);
        WindowInsetsControllerCompat wic = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        wic.setAppearanceLightStatusBars(true);

        // With edge-to-edge on, padding the root by the system bar insets keeps content clear of
        // the status and navigation bars. Returning the insets unconsumed leaves them visible to
        // child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        userRepository = new UserRepository(this);
        initViews();
        clickListener();
        loadProfile();
        AppConfigManager.get(this).refresh(null);
    }

    private void initViews() {
        hostArea = findViewById(R.id.hostCenterAreaId);
        agencyArea = findViewById(R.id.agencyCenterAreaId);
        resellerArea = findViewById(R.id.resellerAreaId);
        contactArea = findViewById(R.id.contactAreaId);
        hostIcon = findViewById(R.id.hostIconId);
        agencyIcon = findViewById(R.id.agencyIconId);
        resellerIcon = findViewById(R.id.resellerIconId);
    }

    //===================================================================
    //Loading User Data & Conditions
    //===================================================================
    private void loadProfile() {
        userRepository.loadMyProfile(true, new UserRepository.Result<ApiModels.MeResponse>() {
            @Override public void onSuccess(ApiModels.MeResponse me) {
                // The profile can arrive after the screen has closed, so the result is dropped
                // instead of touching views of a finished activity.
                if (isFinishing() || isDestroyed()) return;
                // A null account leaves role and resellerVerified at their previous values, which
                // start as empty and false; the icons are still repainted.
                if (me.account != null) {
                    role = me.account.role != null ? me.account.role : "";
                    resellerVerified = me.account.sellerVerified;
                }
                highlightMyRole();
            }

            // Errors are ignored, so the role stays as it was and the click handlers treat the
            // user accordingly.
            @Override public void onError(String message) {
            }
        });
    }

    /**
     * At most one icon gets the brand colour; for example, role "agency" tints the agency icon and
     * greys the other two, because the comparison ignores case. An unknown or empty role greys all
     * three.
     */
    private void highlightMyRole() {
        tint(hostIcon, ROLE_HOST.equalsIgnoreCase(role));
        tint(agencyIcon, ROLE_AGENCY.equalsIgnoreCase(role));
        tint(resellerIcon, ROLE_RESELLER.equalsIgnoreCase(role));
    }

    private void tint(ImageView icon, boolean active) {
        icon.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this,
                active ? R.color.colorBrand : R.color.gray)));
    }

    //===================================================================
    //Programmatically Check Access How user have.
    //===================================================================
    private void clickListener() {
        // The host area is open by default: only agency and reseller roles are refused, and any
        // other role, including an empty one, goes on to the feature-flag check.
        hostArea.setOnClickListener(v -> {
            if (ROLE_AGENCY.equalsIgnoreCase(role)) {
                toast(R.string.agencies_cannot_host);
                return;
            }
            if (ROLE_RESELLER.equalsIgnoreCase(role)) {
                toast(R.string.resellers_cannot_host);
                return;
            }
            if (!AppConfigManager.get(this).isFeatureOn("hostCenter")) {
                toast(R.string.coming_soon);
                return;
            }
            startActivity(new Intent(this, Host_Requiest_Activity.class));
        });

        agencyArea.setOnClickListener(v -> open(ROLE_AGENCY, "agencyCenter", R.string.not_an_agency, Agency_center_Activity.class));
        resellerArea.setOnClickListener(v -> openReseller());
        contactArea.setOnClickListener(v -> openSupport());
    }

    /**
     * Shared gate for role-restricted screens. A wrong role reveals the contact area so the user
     * can ask support. A matching role hides it again, even when the feature is still switched
     * off.
     */
    private void open(String needRole, String feature, int wrongRole, Class<?> screen) {
        if (!needRole.equalsIgnoreCase(role)) {
            contactArea.setVisibility(View.VISIBLE);
            toast(wrongRole);
            return;
        }
        contactArea.setVisibility(View.GONE);
        if (!AppConfigManager.get(this).isFeatureOn(feature)) {
            toast(R.string.coming_soon);
            return;
        }
        startActivity(new Intent(this, screen));
    }

    /**
     * Resellers need both the role and verification; an unverified reseller is shown the contact
     * area as well.
     */
    private void openReseller() {
        if (!ROLE_RESELLER.equalsIgnoreCase(role)) {
            contactArea.setVisibility(View.VISIBLE);
            toast(R.string.not_a_reseller);
            return;
        }
        if (!resellerVerified) {
            contactArea.setVisibility(View.VISIBLE);
            toast(R.string.reseller_not_verified);
            return;
        }
        contactArea.setVisibility(View.GONE);
        if (!AppConfigManager.get(this).isFeatureOn("resellerCenter")) {
            toast(R.string.coming_soon);
            return;
        }
        startActivity(new Intent(this, Work_center_diamond_seller_Activity.class));
    }

    private void openSupport() {
        // The support link is looked up by key and may have to be fetched, so the callback can run
        // later, hence the lifecycle check. If no app can open the URI, a toast is shown instead
        // of letting the exception escape.
        AppLinkManager.get(this).getOrFetch("customer_support", url -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                toast(R.string.something_went_wrong);
            }
        });
    }

    private void toast(int res) { Toast.makeText(this, res, Toast.LENGTH_SHORT).show(); }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing waits on this refresh; the click handlers query isFeatureOn only at click time.
        AppConfigManager.get(this).refresh(null);
    }
}
