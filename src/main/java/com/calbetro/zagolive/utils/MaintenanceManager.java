/*
 * Tracks whether maintenance mode is on and opens or closes the maintenance screen when that state
 * changes. Startup settings and FCM payloads both turn their flag string into a boolean and go
 * through one private handler. The handler stores the newest non-empty message and the active flag
 * in this single shared instance. So repeated reports of the same state cause no extra screen
 * changes, except that an enabled report while already active relaunches the screen with the
 * current message.
 */
package com.calbetro.zagolive.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.calbetro.zagolive.activity.Maintenance_Activity;

public class MaintenanceManager {

    private static final String TAG = "MaintenanceManager";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    private static volatile MaintenanceManager instance;

    private boolean isMaintenanceActive = false;
    private String maintenanceMessage =
            "We are currently under maintenance. We'll be back shortly!";

    private MaintenanceManager() {}

    public static MaintenanceManager getInstance() {
        if (instance == null) {
            synchronized (MaintenanceManager.class) {
                if (instance == null) {
                    instance = new MaintenanceManager();
                }
            }
        }
        return instance;
    }

    // ── Called on app startup with the maintenance values from the settings ──
    public void checkFromSettings(Context context,
                                  String maintenanceModeValue,
                                  String maintenanceMsg) {
        // Only the exact string "1" enables maintenance; null, "true" or " 1" all count as
        // disabled.
        boolean isEnabled = "1".equals(maintenanceModeValue);
        Log.d(TAG, "[MAINTENANCE] Startup check → is_enabled=" + isEnabled
                + ", message=" + maintenanceMsg);
        handleMaintenanceChange(context, isEnabled, maintenanceMsg);
    }

    // ── Called when a maintenance FCM payload arrives ─────────────────────────
    public void handleFCMMessage(Context context, String isEnabledValue, String message) {
        boolean isEnabled = "1".equals(isEnabledValue);
        Log.d(TAG, "[MAINTENANCE] FCM received → is_enabled=" + isEnabled
                + ", message=" + message);
        handleMaintenanceChange(context, isEnabled, message);
    }

    private void handleMaintenanceChange(Context context, boolean isEnabled, String message) {
        // A null or empty message keeps the previous text, so a bare on/off signal does not blank
        // the screen.
        if (message != null && !message.isEmpty()) {
            maintenanceMessage = message;
        }

        // The flag is set before the activity is started, so it stays true even if
        // showMaintenanceScreen fails and only logs.
        if (isEnabled && !isMaintenanceActive) {
            // maintenance starting → show Maintenance_Activity
            isMaintenanceActive = true;
            Log.d(TAG, "[MAINTENANCE] 🔴 Maintenance ENABLED → showing Maintenance_Activity");
            showMaintenanceScreen(context);

        } else if (!isEnabled && isMaintenanceActive) {
            // maintenance ending → dismiss Maintenance_Activity, app resumes
            isMaintenanceActive = false;
            Log.d(TAG, "[MAINTENANCE] 🟢 Maintenance DISABLED → dismissing Maintenance_Activity");
            Maintenance_Activity.dismiss();

        } else if (isEnabled) {
            // already active but message may have updated — refresh the screen
            isMaintenanceActive = true;
            showMaintenanceScreen(context);
        }
    }

    private void showMaintenanceScreen(Context context) {
        try {
            Intent intent = new Intent(context, Maintenance_Activity.class);
            intent.putExtra("maintenance_message", maintenanceMessage);
            // NEW_TASK is required because the context may be an application or service context
            // rather than an Activity; SINGLE_TOP delivers a repeat launch to an instance already
            // on top instead of stacking a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "[MAINTENANCE] Failed to start Maintenance_Activity", e);
        }
    }

    public boolean isMaintenanceActive()           { return isMaintenanceActive; }
    /**
     * Changes only the flag, with no screen shown or dismissed, which alters what the next
     * handleMaintenanceChange call treats as a transition.
     */
    public void    setMaintenanceActive(boolean v) { isMaintenanceActive = v; }
    public String  getMaintenanceMessage()         { return maintenanceMessage; }
}
