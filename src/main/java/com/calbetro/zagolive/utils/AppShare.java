/*
 * Shares the app through the system share sheet. It reads the current app config, asynchronously
 * fetches the latest-app link, and then builds a plain-text send intent inside the callback.
 */
package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.AppLinkManager;
import com.calbetro.zagolive.network.model.ApiModels;

/**
 * Share-the-app flow: the configured share message (or the built-in default)
 * plus the latest-app link is sent through the system share sheet.
 */
public final class AppShare {

    private AppShare() {}

    public static void share(Activity activity) {
        ApiModels.AppConfig config = AppConfigManager.get(activity).current();
        AppLinkManager.get(activity).getOrFetch(Constants.KEY_LATEST_APP, link -> {
            // The link can arrive after the activity has closed, so a finishing or destroyed
            // activity gets no share sheet.
            if (activity.isFinishing() || activity.isDestroyed()) return;

            // A blank or whitespace-only configured message counts as missing and falls back to
            // the built-in string.
            String message = (config != null && config.shareMessage != null
                    && !config.shareMessage.trim().isEmpty())
                    ? config.shareMessage.trim()
                    : activity.getString(R.string.share_default_message);
            String shareMessage = (link != null && !link.trim().isEmpty())
                    ? message + "\n\n" + link.trim()
                    : message;

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            try {
                activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.share_app)));
            } catch (Exception e) {
                // Any failure to open the chooser shows a generic toast instead.
                Toast.makeText(activity, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
