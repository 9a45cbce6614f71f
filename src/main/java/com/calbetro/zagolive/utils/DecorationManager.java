/*
 * Shows a user's decorations: frames inline on an SVGAImageView, and vehicle entrances as a
 * full-screen, transparent Dialog overlay. The overlay picks VideoView for video extensions and
 * SVGAManager for everything else. Three static fields track the one current overlay and its URL,
 * so a repeat of the same URL is ignored and a different URL replaces the old dialog. Relative
 * paths are prefixed with ApiClient.STORE_IMG_URL. loadDecorationsFromProfile writes the
 * decoration URLs into TokenManager, and showVehicleEntrance and showActiveFrame read them back
 * from TokenManager.
 */
package com.calbetro.zagolive.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.VideoView;

import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.model.GetProfileResponse;
import com.opensource.svgaplayer.SVGAImageView;

import java.io.File;

public class DecorationManager {
    private static final String TAG = "DecorationManager";

    /**
     * At most one overlay is tracked. safeDismiss and onOverlayCancelled set this to null only
     * while it still refers to the dialog they close.
     */
    private static Dialog activeOverlayDialog = null;
    /**
     * Set to null together with activeOverlayDialog. Normal dismissal clears it, so the 5-second
     * recent-play check only catches a URL that is still set while no dialog is showing.
     */
    private static String currentPlayingUrl = null;
    /**
     * Wall-clock start time in milliseconds of the last accepted overlay. It stays 0 until the
     * first overlay is accepted.
     */
    private static long lastPlayStartTime = 0;

    public static void showOnView(SVGAImageView view, String fullUrl) {
        showOnView(view, fullUrl, 0, null);
    }

    /**
     * Picks the player by extension. A URL ending in .svga, in any case, plays through SVGAManager
     * with the given loops and callback. Any other URL is loaded by Glide as a static image, and
     * loops and callback are ignored there, so the callback is not called on that path.
     */
    public static void showOnView(SVGAImageView view, String fullUrl, int loops, SVGAManager.AnimationCallback callback) {

        // Returns without touching visibility, so a view hidden earlier stays hidden.
        if (view == null || fullUrl == null || fullUrl.isEmpty()) return;
        // Made visible before loading, so a frame view that showActiveFrame set to GONE reappears
        // once a frame URL exists.
        view.setVisibility(View.VISIBLE);

        String lowerCase = fullUrl.toLowerCase();
        if (lowerCase.endsWith(".svga")) {
            view.setLoops(loops);
            SVGAManager.getInstance(view.getContext()).playAnimation(fullUrl, view, null, false, callback);
        } else {
            // SVGAImageView is based on ImageView — use Glide for static images
            com.bumptech.glide.Glide.with(view.getContext()).load(fullUrl).into(view);
        }
    }

    public static void showFullScreenOverlay(Activity activity, String fullUrl, int maxLoops) {
        showFullScreenOverlay(activity, fullUrl, maxLoops, null);
    }

    public static void showFullScreenOverlay(Activity activity, String fullUrl, int maxLoops, Runnable onDismiss) {
        // Nothing is built for a finishing or destroyed activity, and the tracking state is left
        // unchanged.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        if (fullUrl == null || fullUrl.isEmpty()) return;

        // Check if same vehicle is already playing (any source)
        if (activeOverlayDialog != null && activeOverlayDialog.isShowing()) {
            // The same URL as the showing overlay is dropped however long it has played; a
            // different URL falls through and replaces it.
            if (fullUrl.equals(currentPlayingUrl)) {
                android.util.Log.d(TAG, "Ignoring duplicate vehicle entrance (already playing): " + fullUrl);
                return;
            }
            // Passes no onDismiss, so replacing an overlay does not run the old caller's callback.
            // Because this dialog is still the active one, safeDismiss also clears
            // currentPlayingUrl, so the recent-play check below cannot block the replacement.
            safeDismiss(activeOverlayDialog, activity, null);
        }

        // If the same URL was playing recently, ignore it (dedupe 5 sec)
        if (fullUrl.equals(currentPlayingUrl) && System.currentTimeMillis() - lastPlayStartTime < 5000) {
            android.util.Log.d(TAG, "Ignoring duplicate vehicle entrance (played recently): " + fullUrl);
            return;
        }

        // Example: a second call with the same URL 2000 ms later, before this dialog is showing,
        // passes the isShowing test above but fails the 5000 ms test and is ignored. The same call
        // made 6000 ms later would proceed.
        currentPlayingUrl = fullUrl;
        lastPlayStartTime = System.currentTimeMillis();

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // Tracked before show(), so the dismiss paths can recognise this dialog as the active
        // overlay.
        activeOverlayDialog = dialog;
        // A back press cancels the dialog. Unlike safeDismiss, the cancel path runs onDismiss
        // without checking whether the activity is finishing.
        dialog.setOnCancelListener(d -> onOverlayCancelled(dialog, onDismiss));

        // Android requires window features to be requested before content is set, so this must
        // stay ahead of setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.TRANSPARENT));
            // Let the window draw behind the system bars
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The theme's fullscreen flag is cleared here; the system bars are hidden after show()
            // through WindowInsetsControllerCompat.
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // Remove dimming for clear playing
            // Ignore touches until content is ready
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }

        // Example: "gift.MP4" lower-cases to a .mp4 match and goes to VideoView. An .svga URL, or
        // any URL without one of these four endings, goes to SVGAManager.
        boolean isVideo = fullUrl.toLowerCase().endsWith(".mp4") || 
                          fullUrl.toLowerCase().endsWith(".3gp") ||
                          fullUrl.toLowerCase().endsWith(".webm") ||
                          fullUrl.toLowerCase().endsWith(".mkv");

        if (isVideo) {
            VideoView videoView = new VideoView(activity);
            videoView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            
            // Puts the video surface above the dialog window; with the transparent pixel format,
            // undrawn areas show what lies beneath.
            videoView.setZOrderOnTop(true);
            if (videoView.getHolder() != null) {
                videoView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            }
            // Stays hidden until onPrepared fades it to full opacity over 200 ms; touches are
            // enabled at that same moment.
            videoView.setAlpha(0f);
            dialog.setContentView(videoView);
            dialog.setCancelable(true);
            videoView.setClickable(true);
            videoView.setOnClickListener(v -> safeDismiss(dialog, activity, onDismiss));

            videoView.setOnPreparedListener(mp -> {
                videoView.animate().alpha(1f).setDuration(200).start();
                if (dialog.getWindow() != null) {
                    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
            });
            
            // A one-element array lets the lambda change the count. With maxLoops 2, the first
            // completion makes it 1 and restarts, and the second makes it 2 and dismisses;
            // maxLoops 0 or 1 dismisses after the first play.
            final int[] loopCount = {0};
            videoView.setOnCompletionListener(mp -> {
                loopCount[0]++;
                if (loopCount[0] < maxLoops) {
                    videoView.start();
                } else {
                    safeDismiss(dialog, activity, onDismiss);
                }
            });
            
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own and the overlay simply closes.
            videoView.setOnErrorListener((mp, what, extra) -> {
                safeDismiss(dialog, activity, onDismiss);
                return true;
            });

            // --- Check Cache First ---
            File localFile = SVGAManager.getInstance(activity).getLocalFile(fullUrl);
            // The cached copy is used only if it exists and is non-empty, so a zero-length file
            // falls back to streaming from the URL.
            if (localFile.exists() && localFile.length() > 0) {
                android.util.Log.d(TAG, "Playing video from local cache: " + localFile.getAbsolutePath());
                videoView.setVideoPath(localFile.getAbsolutePath());
            } else {
                android.util.Log.d(TAG, "Playing video from remote URL: " + fullUrl);
                videoView.setVideoPath(fullUrl);
                // Download in background for next time
                SVGAManager.getInstance(activity).prefetchGift(fullUrl);
            }
            // VideoView records the start request and begins playback once the video is prepared.
            videoView.start();
        } else {
            SVGAImageView svgaView = new SVGAImageView(activity);
            
            // Make the window touchable once the view is visible and about to draw
            svgaView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The view is created INVISIBLE. Pre-draws while it is hidden keep the window
                    // untouchable and the listener registered. The first visible pre-draw enables
                    // touches and removes the listener.
                    if (svgaView.getVisibility() == View.VISIBLE) {
                        if (dialog.getWindow() != null) {
                            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }
                        svgaView.getViewTreeObserver().removeOnPreDrawListener(this);
                    }
                    // Always returns true, so drawing is never cancelled.
                    return true;
                }
            });

            svgaView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            svgaView.setLoops(maxLoops);
            // Clears the canvas when playback stops, so the last frame does not stay over the
            // screen.
            svgaView.setClearsAfterStop(true);
            svgaView.setFillMode(SVGAImageView.FillMode.Clear);
            svgaView.setVisibility(View.INVISIBLE); // ← hidden initially
            dialog.setContentView(svgaView);
            dialog.setCancelable(true);
            svgaView.setOnClickListener(v -> safeDismiss(dialog, activity, onDismiss));
            // Finish and error both close the overlay through safeDismiss, which also runs
            // onDismiss.
            SVGAManager.AnimationCallback controller = new SVGAManager.AnimationCallback() {
                @Override
                public void onFinished() {
                    safeDismiss(dialog, activity, onDismiss);
                }
                @Override
                public void onError() {
                    safeDismiss(dialog, activity, onDismiss);
                }
            };

            SVGAManager.getInstance(activity).playAnimation(fullUrl, svgaView, null, false, controller);
        }

        try {
            // If show() throws, the catch drops the dialog from tracking but keeps
            // currentPlayingUrl, so the same URL is ignored for the next 5 seconds.
            dialog.show();
            
            // Immersive mode via AndroidX
            Window w = dialog.getWindow();
            if (w != null) {
                androidx.core.view.WindowInsetsControllerCompat controller = androidx.core.view.WindowCompat.getInsetsController(w, w.getDecorView());
                if (controller != null) {
                    controller.hide(androidx.core.view.WindowInsetsCompat.Type.systemBars());
                    // The bars stay hidden, and a swipe shows them only for a moment.
                    controller.setSystemBarsBehavior(androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                }
                w.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        } catch (Exception e) {
            android.util.Log.e(TAG, "Failed to show overlay: " + e.getMessage());
            activeOverlayDialog = null;
        }
    }

    /**
     * Does nothing if the dialog is already closed. If the activity is finishing, the dialog is
     * still dismissed and tracking cleared, but onDismiss does not run. Tracking is cleared only when this
     * dialog is still the active one, so a late callback from an older dialog cannot clear a newer
     * overlay. It is cleared before onDismiss runs, so the callback may start a new overlay.
     */
    private static void safeDismiss(Dialog dialog, Activity activity, Runnable onDismiss) {
        if (dialog == null || !dialog.isShowing()) return;
        try {
            // A failed dismiss is logged, not rethrown, so tracking cleanup and the callback below
            // still run.
            dialog.dismiss();
        } catch (Exception e) {
            android.util.Log.e(TAG, "Error dismissing dialog", e);
        }
        if (activeOverlayDialog == dialog) {
            activeOverlayDialog = null;
            currentPlayingUrl = null;
        }
        if (onDismiss != null && activity != null && !activity.isFinishing()) onDismiss.run();
    }

    /** Clears tracking for a dialog closed by back press and runs onDismiss. */
    private static void onOverlayCancelled(Dialog dialog, Runnable onDismiss) {
        if (activeOverlayDialog == dialog) {
            activeOverlayDialog = null;
            currentPlayingUrl = null;
        }
        if (onDismiss != null) onDismiss.run();
    }

    /**
     * Plays the user's stored vehicle as an overlay with up to two loops.
     */
    public static void showVehicleEntrance(Activity activity) {
        if (activity == null) return;
        TokenManager tm = TokenManager.getInstance(activity);
        
        // If entry bar is disabled but vehicle exists, we should still show it
        if (!tm.isEntryBarEnabled() && tm.getActiveVehicle().isEmpty()) {
            android.util.Log.d(TAG, "Entry Bar is disabled for this user. Skipping entrance.");
            return;
        }
        if (!tm.isEntryBarEnabled()) {
            android.util.Log.d(TAG, "Entry Bar flag is false but vehicle exists. Proceeding with entrance.");
        }
        
        String url = tm.getActiveVehicle();
        if (url == null || url.isEmpty()) {
            android.util.Log.d(TAG, "No active vehicle. Skipping entrance.");
            return;
        }
        // Anything starting with "http", which includes "https", is used as it is. Any other value
        // is appended to STORE_IMG_URL.
        String fullUrl = url.startsWith("http") ? url : ApiClient.STORE_IMG_URL + url;
        android.util.Log.d(TAG, "Vehicle entrance: " + fullUrl);
        showFullScreenOverlay(activity, fullUrl, 2);
    }

    /**
     * Same URL handling for another user's vehicle, without the entry-bar check.
     */
    public static void showSpecificVehicleEntrance(Activity activity, String vehicleUrl) {
        if (activity == null || vehicleUrl == null || vehicleUrl.isEmpty()) return;
        String fullUrl = vehicleUrl.startsWith("http") ? vehicleUrl : ApiClient.STORE_IMG_URL + vehicleUrl;
        android.util.Log.d(TAG, "Specific/Other user vehicle entrance: " + fullUrl);
        showFullScreenOverlay(activity, fullUrl, 2);
    }

    /**
     * Hides the frame view when no frame is stored; otherwise shows it inline through showOnView's
     * default of 0 loops and no callback.
     */
    public static void showActiveFrame(Context ctx, SVGAImageView frameView) {
        if (ctx == null || frameView == null) return;
        TokenManager tm = TokenManager.getInstance(ctx);
        String url = tm.getActiveFrame();
        if (url == null || url.isEmpty()) {
            frameView.setVisibility(View.GONE);
            return;
        }
        String fullUrl = url.startsWith("http") ? url : ApiClient.STORE_IMG_URL + url;
        android.util.Log.d(TAG, "Loading active frame: " + fullUrl);
        showOnView(frameView, fullUrl);
    }

    /**
     * Overwrites all four stored decoration URLs. A slot missing from the response is saved as
     * empty, so showActiveFrame then hides the frame and showVehicleEntrance skips the entrance.
     */
    public static void loadDecorationsFromProfile(Context ctx, GetProfileResponse profile) {
        if (ctx == null || profile == null) return;
        TokenManager tm = TokenManager.getInstance(ctx);

        String frame = "";
        String vehicle = "";
        String bubble = "";
        String theme = "";

        if (profile.getActiveDecorations() != null) {
            com.calbetro.zagolive.network.model.ActiveDecorations ad = profile.getActiveDecorations();

            if (ad.getFrame() != null) {
                frame = ad.getFrame().getImageUrl();
            }
            if (ad.getVehicles() != null) {
                vehicle = ad.getVehicles().getImageUrl();
            }
            if (ad.getChat_bubble() != null) {
                bubble = ad.getChat_bubble().getImageUrl();
            }
            if (ad.getTheme() != null) {
                theme = ad.getTheme().getImageUrl();
            }
        }

        // Save (even if empty)
        tm.saveActiveFrame(frame != null ? frame : "");
        tm.saveActiveVehicle(vehicle != null ? vehicle : "");
        tm.saveActiveChatBubble(bubble != null ? bubble : "");
        tm.saveActiveTheme(theme != null ? theme : "");

        android.util.Log.d(TAG, "Decorations fully synced → " +
                "frame=" + frame +
                " | vehicle=" + vehicle +
                " | bubble=" + bubble +
                " | theme=" + theme);
    }
}
