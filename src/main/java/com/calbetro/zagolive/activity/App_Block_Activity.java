/*
 * Full-screen block shown for an update or for maintenance, started through open() in a fresh task
 * with mode, message and dismissible extras. onCreate picks the animation, texts and button action
 * by mode, and uses default strings when the server message is blank. In update mode the button
 * opens the store link. In maintenance mode it re-fetches config and leaves for login only once
 * maintenance is no longer active. The dismissible flag controls both the "later" link and the
 * back key: a dismissible screen goes to login, any other closes the task's activities.
 */
package com.calbetro.zagolive.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.calbetro.zagolive.BuildConfig;
import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.AppLinkManager;
import com.calbetro.zagolive.network.model.ApiModels;

public class App_Block_Activity extends AppCompatActivity {

    /**
     * These are the values carried in EXTRA_MODE; onCreate treats any value other than MODE_UPDATE
     * as maintenance.
     */
    public static final String MODE_UPDATE = "update";
    public static final String MODE_MAINTENANCE = "maintenance";

    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_DISMISSIBLE = "dismissible";

    private String mode = MODE_MAINTENANCE;
    private boolean dismissible = false;

    private LottieAnimationView animation;
    private TextView title, message, buttonText, later;
    private LinearLayout button;
    private ProgressBar progress;

    /**
     * CLEAR_TASK discards the back stack so nothing stays behind the block. NEW_TASK lets callers
     * pass a non-Activity context, such as the Application.
     */
    public static void open(Context context, String mode, String message, boolean dismissible) {
        Intent intent = new Intent(context, App_Block_Activity.class);
        intent.putExtra(EXTRA_MODE, mode);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_DISMISSIBLE, dismissible);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_app_block);
        // The layout is drawn edge to edge, so the root is padded by the system bar insets to keep
        // content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        animation = findViewById(R.id.blockAnimationId);
        title = findViewById(R.id.blockTitleId);
        message = findViewById(R.id.blockMessageId);
        button = findViewById(R.id.blockButtonId);
        buttonText = findViewById(R.id.blockButtonTextId);
        progress = findViewById(R.id.blockProgressId);
        later = findViewById(R.id.blockLaterId);

        // A missing mode falls back to maintenance, the screen that has no store action.
        mode = getIntent().getStringExtra(EXTRA_MODE) != null
                ? getIntent().getStringExtra(EXTRA_MODE) : MODE_MAINTENANCE;
        dismissible = getIntent().getBooleanExtra(EXTRA_DISMISSIBLE, false);
        String serverMessage = getIntent().getStringExtra(EXTRA_MESSAGE);

        TextView version = findViewById(R.id.blockVersionId);
        version.setText(getString(R.string.version_fmt, BuildConfig.VERSION_NAME));

        if (MODE_UPDATE.equals(mode)) {
            animation.setAnimation(R.raw.update_lotti);
            title.setText(R.string.update_title);
            buttonText.setText(R.string.update_now);
            message.setText(isEmpty(serverMessage) ? getString(R.string.update_message_default) : serverMessage);
            button.setOnClickListener(v -> openStore());
        } else {
            animation.setAnimation(R.raw.maintenance_lotti);
            title.setText(R.string.maintenance_title);
            buttonText.setText(R.string.retry);
            message.setText(isEmpty(serverMessage) ? getString(R.string.maintenance_message_default) : serverMessage);
            button.setOnClickListener(v -> retry());
        }

        // The "later" link exists only on a dismissible screen and leads to the same exit as back.
        later.setVisibility(dismissible ? View.VISIBLE : View.GONE);
        later.setOnClickListener(v -> goToApp());

        setupBackHandling();
    }

    /**
     * The button stays disabled while the refresh runs, so repeated taps send no parallel
     * requests. If maintenance is still active, the message is updated from the new config and a
     * toast is shown; otherwise the screen leaves for login.
     */
    private void retry() {
        setBusy(true);
        AppConfigManager.get(this).refresh(config -> {
            // A result arriving after the screen started finishing is ignored without touching the
            // views.
            if (isFinishing()) return;
            setBusy(false);

            boolean stillBlocked = (config.maintenance != null && config.maintenance.active);
            if (stillBlocked) {
                message.setText(isEmpty(config.maintenance.message)
                        ? getString(R.string.maintenance_message_default)
                        : config.maintenance.message);
                Toast.makeText(this, R.string.still_under_maintenance, Toast.LENGTH_SHORT).show();
            } else {
                goToApp();
            }
        });
    }

    /**
     * The link comes from config.links first; when that is missing or blank, it comes from
     * AppLinkManager under the same key. Any exception while parsing or starting the view intent
     * shows a generic error toast.
     */
    private void openStore() {
        String link = null;
        ApiModels.AppConfig config = AppConfigManager.get(this).current();
        if (config.links != null) link = config.links.get("letest_app_link");
        if (link == null || link.trim().isEmpty()) link = AppLinkManager.get(this).get("letest_app_link");

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens login in a fresh task and finishes this screen, so the block is not left behind.
     */
    private void goToApp() {
        Intent i = new Intent(this, Login_Activity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    /**
     * While busy, the button is dimmed and disabled, and its label is swapped for the spinner.
     */
    private void setBusy(boolean busy) {
        button.setEnabled(!busy);
        button.setAlpha(busy ? 0.7f : 1f);
        buttonText.setVisibility(busy ? View.GONE : View.VISIBLE);
        progress.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    /**
     * A whitespace-only message counts as empty, so the default text is used.
     */
    private boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Back on a non-dismissible screen calls finishAffinity, which closes the task instead of
     * returning to the screens the block covers.
     */
    private void setupBackHandling() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (dismissible) goToApp();
                else finishAffinity();
            }
        });
    }
}
