/*
 * Sets up the app process: it tracks the front activity, installs the ApiClient session listener,
 * and applies server app-config status by sending the user to the block screen or the login
 * screen. Config reaches applyStatus in two ways: a standing AppConfigManager listener and an
 * immediate refresh. applyStatus chooses between maintenance, a required update and an optional
 * update notice, then hands the choice to openBlock. openBlock, handleMaintenance and
 * handleSessionExpired all run on the main thread and share the redirecting flag, which drops
 * further redirects for 1500 ms after one starts.
 */
package com.calbetro.zagolive;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calbetro.zagolive.activity.App_Block_Activity;
import com.calbetro.zagolive.activity.Login_Activity;
import com.calbetro.zagolive.decoration.SvgaLoader;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.PresenceReporter;
import com.calbetro.zagolive.network.PushRegistrar;
import com.calbetro.zagolive.network.UserRepository;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.FloatingRoomManager;
import com.google.firebase.auth.FirebaseAuth;
import com.opensource.svgaplayer.SVGASoundManager;

import java.lang.ref.WeakReference;

public class CalbeTroApplication extends Application {

    /**
     * Every redirect decision is posted through this main-looper handler, so the flags below are
     * only read and written on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The reference is weak so a paused activity can still be collected; it is null while no
     * activity is resumed.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Set when a redirect starts and cleared 1500 ms later; while it is true, any new redirect
     * request is dropped.
     */
    private boolean redirecting = false;
    /**
     * Set when an optional update notice opens and never reset here, so the dismissible notice
     * appears at most once per process.
     */
    private boolean updateNoticeShown = false;
    /**
     * Whether the last block screen opened from here can be dismissed by the user.
     */
    private boolean blockDismissible = false;

    @Override
    public void onCreate() {
        super.onCreate();
        trackActivities();

        // An SVGA sound init failure is swallowed so it cannot stop app start.
        try {
            SVGASoundManager.INSTANCE.init();
        } catch (Throwable ignored) {
        }

        // ApiClient reports expired sessions and maintenance responses through this listener; both
        // paths are re-posted to the main thread before they act.
        ApiClient.setSessionListener(new ApiClient.SessionListener() {
            @Override
            public void onSessionExpired() {
                handleSessionExpired();
            }

            @Override
            public void onMaintenance(String message) {
                handleMaintenance(message);
            }
        });

        checkAppStatus();
        PushRegistrar.sync(this);
    }

    private void checkAppStatus() {
        // The listener is registered before the refresh, so config pushed later also reaches
        // applyStatus, not only this first result.
        AppConfigManager.setConfigListener(this::applyStatus);
        AppConfigManager.get(this).refresh(this::applyStatus);
    }

    /**
     * Active maintenance wins, then a required update (blocking), then an available update shown
     * as dismissible. For example, maintenance.active=true together with update.required=true
     * opens only maintenance. A null update does nothing.
     */
    private void applyStatus(ApiModels.AppConfig config) {
        if (config.maintenance != null && config.maintenance.active) {
            openBlock(App_Block_Activity.MODE_MAINTENANCE, config.maintenance.message, false);
            return;
        }
        if (config.update == null) return;
        if (config.update.required) {
            openBlock(App_Block_Activity.MODE_UPDATE, config.update.message, false);
        } else if (config.update.available && !updateNoticeShown) {
            openBlock(App_Block_Activity.MODE_UPDATE, config.update.message, true);
        }
    }

    private void openBlock(String mode, String message, boolean dismissible) {
        main.post(() -> {
            if (redirecting) return;
            Activity now = currentActivity != null ? currentActivity.get() : null;
            // Skips when the block screen is already in front, so a repeated status does not stack
            // a second copy, unless a blocking status must cover a dismissible notice.
            if (now instanceof App_Block_Activity && (dismissible || !blockDismissible)) return;
            // The check is repeated inside the posted task because an earlier posted call may have
            // set updateNoticeShown after applyStatus tested it.
            if (dismissible && updateNoticeShown) return;
            if (dismissible) updateNoticeShown = true;
            redirecting = true;
            // Records which kind of screen is open, so a later blocking status can replace a
            // dismissible notice (see the check above).
            blockDismissible = dismissible;
            App_Block_Activity.open(this, mode, message, dismissible);
            main.postDelayed(() -> redirecting = false, 1500);
        });
    }

    /**
     * Unlike openBlock, this does not check the front screen, so it reopens maintenance even over
     * an existing block screen unless a redirect started within the last 1500 ms.
     */
    private void handleMaintenance(String message) {
        main.post(() -> {
            if (redirecting) return;
            redirecting = true;
            blockDismissible = false;
            App_Block_Activity.open(this, App_Block_Activity.MODE_MAINTENANCE, message, false);
            main.postDelayed(() -> redirecting = false, 1500);
        });
    }

    private void handleSessionExpired() {
        main.post(() -> {
            if (redirecting) return;
            redirecting = true;

            // Clears the cached user and signs out of Firebase (errors ignored) before routing to
            // login, so the next screen starts with no session.
            UserRepository.clearCache();
            try {
                FirebaseAuth.getInstance().signOut();
            } catch (Exception ignored) {
            }

            Activity activity = currentActivity != null ? currentActivity.get() : null;
            // The toast is shown only on an activity that is still alive; with no resumed screen,
            // the redirect happens silently.
            if (activity != null && !activity.isFinishing()) {
                Toast.makeText(activity, R.string.session_expired, Toast.LENGTH_LONG).show();
            }

            Intent intent = new Intent(this, Login_Activity.class);
            // NEW_TASK is required when starting from the Application context, and CLEAR_TASK
            // drops the back stack so back cannot return to signed-in screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            main.postDelayed(() -> redirecting = false, 1500);
        });
    }

    private void trackActivities() {
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = new WeakReference<>(activity);
                // A minimized room's bubble follows the screen in front.
                FloatingRoomManager.getInstance().onActivityResumed(activity);
            }
            @Override
            public void onActivityPaused(Activity activity) {
                FloatingRoomManager.getInstance().onActivityPaused(activity);
                // Clears only when the paused activity is the one recorded, so a pause of some
                // other activity cannot wipe the reference to the front one.
                if (currentActivity != null && currentActivity.get() == activity) {
                    currentActivity = null;
                }
            }
            @Override
            public void onActivityStarted(Activity activity) {
                PresenceReporter.onActivityStarted(activity);
            }
            @Override
            public void onActivityStopped(Activity activity) {
                PresenceReporter.onActivityStopped();
            }
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override
            public void onActivityDestroyed(Activity activity) {}
        });
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the trim level on to SvgaLoader.
        SvgaLoader.get(this).onTrimMemory(level);
    }
}
