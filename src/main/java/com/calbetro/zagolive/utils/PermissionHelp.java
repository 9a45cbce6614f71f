/*
 * Explains missing microphone access, and camera access when asked for, by showing a confirm
 * dialog. blockedForever tells whether a permission can still be asked for. explain uses it to
 * choose between a dialog that can open the app's system settings page and a plain notice. Every
 * button path in both dialogs ends by running the caller's Runnable, so the caller can go on
 * whichever button the user picks.
 */
package com.calbetro.zagolive.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.room.RoomConfirmDialog;

public final class PermissionHelp {

    private PermissionHelp() {
    }

    /**
     * A permission counts as blocked when it is not granted and the system reports no rationale to
     * show for it.
     */
    public static boolean blockedForever(Activity act, String permission) {
        return ContextCompat.checkSelfPermission(act, permission)
                != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(act, permission);
    }


    public static void explain(Activity act, boolean needsCamera, Runnable onActionDone) {
        String mic = Manifest.permission.RECORD_AUDIO;
        String cam = Manifest.permission.CAMERA;

        boolean micBlockedForever = blockedForever(act, mic);
        // The camera is checked only when needsCamera is true. Otherwise the short-circuit skips
        // the lookup and a blocked microphone alone picks the mic-only message.
        boolean camBlockedForever = needsCamera && blockedForever(act, cam);

        if (micBlockedForever || camBlockedForever) {

            String msgRes;
            // The combined case must be tested first. For example, with both blocked, the
            // camera-only branch below would otherwise hide the microphone.
            if (camBlockedForever && micBlockedForever) {
                msgRes = act.getString(R.string.permission_blocked_camera_mic);
            } else if (camBlockedForever) {
                msgRes = act.getString(R.string.permission_blocked_camera);
            } else {
                msgRes = act.getString(R.string.permission_blocked_mic);
            }

            new RoomConfirmDialog(act)
                    .title(act.getString(R.string.permission_blocked_title))
                    .message(msgRes)
                    .buttons(act.getString(R.string.open_settings), act.getString(R.string.cancel))
                    .onConfirm(() -> {
                        // Settings are opened before the callback runs. Cancel also runs the
                        // callback, so the flow continues either way.
                        openAppSettings(act);
                        run(onActionDone);
                    })
                    .onCancel(() -> run(onActionDone))
                    .show();

        } else {

            // Nothing is blocked, so the dialog only informs. Both buttons just run the callback.
            new RoomConfirmDialog(act)
                    .title(act.getString(R.string.permission_needed_title))
                    .message(act.getString(
                            needsCamera
                                    ? R.string.permission_needed_camera_mic
                                    : R.string.permission_needed_mic
                    ))
                    .buttons(act.getString(R.string.ok), act.getString(R.string.cancel))
                    .onConfirm(() -> run(onActionDone))
                    .onCancel(() -> run(onActionDone))
                    .show();
        }
    }

    public static void openAppSettings(Activity act) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" URI points the settings screen at this app's own details page. Any
            // exception from starting it is swallowed, so explain still runs the callback
            // afterwards.
            i.setData(Uri.fromParts("package", act.getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(i);
        } catch (Exception ignored) {
        }
    }

    private static void run(Runnable r) {
        // Lets callers pass null when they need no follow-up action.
        if (r != null) r.run();
    }
}
