/*
 * Drives the settings screen, where each row starts another screen, opens a hosted page or the
 * Play Store listing, checks for an update, or logs out. The update check refreshes the app config
 * and compares its latest version code with the installed build. It then shows a dialog whose
 * confirm action fetches the link stored under letest_app_link and opens it. Callbacks from
 * asynchronous work check isFinishing and isDestroyed before touching the UI. The checking flag
 * keeps a second update check from starting while one is running.
 */
package com.calbetro.zagolive.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.BuildConfig;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.AppLinkManager;
import com.calbetro.zagolive.network.AuthRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.room.RoomConfirmDialog;

public class Settings_Activity extends AppCompatActivity {
    LinearLayout languageSettings, blockList, logOut;

    // Settings screen. Language / block-list open their own screens, privacy
    // and about open a hosted page (id → title), App Update checks the
    // published version, and help & feedback shows "coming soon".
    private boolean checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_settings);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        findViewById(R.id.backId).setOnClickListener(v -> finish());

        languageSettings = findViewById(R.id.languageSettingsId);
        blockList = findViewById(R.id.blockListId);
        logOut = findViewById(R.id.logOutId);

        languageSettings.setOnClickListener(v -> {
            Intent intent = new Intent(this, Language_Setting_Activity.class);
            startActivity(intent);
        });
        blockList.setOnClickListener(v -> {
            Intent intent = new Intent(this, Block_List_Activity.class);
            startActivity(intent);
        });

        ((TextView) findViewById(R.id.currentVersionId)).setText(getString(R.string.current_version, BuildConfig.VERSION_NAME));

        findViewById(R.id.reviewUsId).setOnClickListener(v -> openPlayStore());
        findViewById(R.id.checkUpdateId).setOnClickListener(v -> checkForUpdate());

        // Hosted pages.
        findViewById(R.id.privacyPolicyId).setOnClickListener(v -> WebView_Activity.open(
                this, "privacy_policy", getString(R.string.privacy_policy)));
        // Each hosted page is picked by a string key passed to WebView_Activity along with the
        // localized title to show.
        findViewById(R.id.aboutUsId).setOnClickListener(v -> WebView_Activity.open(
                this, "about_us", getString(R.string.about_us)));
        findViewById(R.id.helpFeedbackId).setOnClickListener(v -> comingSoon());

        logOut.setOnClickListener(v -> logout());
    }

    /** Opens our Play Store listing (market:// first, https fallback). */
    private void openPlayStore() {
        String pkg = getPackageName();
        try {
            // Tries the store app's market scheme first; if nothing handles it, the web listing is
            // tried, and a toast appears only if both fail.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
            } catch (ActivityNotFoundException fallbackError) {
                Toast.makeText(this, R.string.play_store_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /** Fetches the latest app config (which carries the published version info). */
    private void checkForUpdate() {
        if (checking) return;
        checking = true;
        Toast.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show();
        // The callback receives the refreshed config, possibly null, which showUpdateResult treats
        // as having no update information.
        AppConfigManager.get(this).refresh(config -> {
            // Reset before the lifecycle check so that a check finishing after the user leaves
            // does not leave the flag stuck.
            checking = false;
            if (isFinishing() || isDestroyed()) return;
            showUpdateResult(config);
        });
    }

    private void showUpdateResult(ApiModels.AppConfig config) {
        ApiModels.AppConfig.UpdateInfo update =
                config == null ? null : config.update;
        // A missing config or update block gives 0, which never exceeds the installed version code
        // and so reads as up to date.
        int latest = update == null ? 0 : update.latestVersion;
        // Falls back to the numeric code as display text; e.g. latestVersion 12 with no name shows
        // "12".
        String latestName = (update != null && update.latestVersionName != null
                && !update.latestVersionName.isEmpty())
                ? update.latestVersionName : String.valueOf(latest);

        // Versions up to 5 count as current; anything above it is a newer build.
        if (latest <= BuildConfig.VERSION_CODE) {
            // An equal or lower code means the installed build is current; e.g. latest 7 with
            // VERSION_CODE 7 shows this dialog, while 8 falls through to the update offer.
            new RoomConfirmDialog(this)
                    .title(getString(R.string.update_up_to_date))
                    .message(getString(R.string.update_up_to_date_message, BuildConfig.VERSION_NAME))
                    .buttons(getString(R.string.close), getString(R.string.cancel))
                    .show();
            return;
        }

        // A newer version exists → offer to open the latest app's link.
        new RoomConfirmDialog(this)
                .title(getString(R.string.update_available))
                .message(getString(R.string.update_available_message, latestName, BuildConfig.VERSION_NAME))
                .buttons(getString(R.string.update_now), getString(R.string.close))
                .onConfirm(this::openLatestApp)
                .show();
    }

    private void openLatestApp() {
        // The link is looked up by this key, either from a stored copy or by fetching it; a null
        // or empty link and a link no app can open both end in the same toast.
        AppLinkManager.get(this).getOrFetch("letest_app_link", link -> {
            if (isFinishing() || isDestroyed()) return;
            if (link == null || link.isEmpty()) {
                Toast.makeText(this, R.string.update_no_link, Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.update_no_link, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void comingSoon() {
        Toast.makeText(this, getString(R.string.coming_soon), Toast.LENGTH_SHORT).show();
    }

    private void logout() {
        // Navigation waits for AuthRepository's logout to call back, and is skipped if the screen
        // has closed by then.
        new AuthRepository(this).logout(() -> {
            if (isFinishing() || isDestroyed()) return;
            Toast.makeText(this, R.string.logged_out, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(this, Login_Activity.class);
            // NEW_TASK together with CLEAR_TASK empties the back stack, so pressing Back on the
            // login screen cannot return to signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }
}
