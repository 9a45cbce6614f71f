/*
 * Opens a full-screen dialog that plays a store item's preview asset with one of three views: an
 * SVGA player, a VideoView, or an ImageView. show builds the dialog, decides the type from the
 * item's assetType or, when that is null, from the URL text, and routes the URL to one matching
 * helper. A dismiss listener stops both the SVGA and video players, and tapping the root view
 * dismisses the dialog.
 */
package com.calbetro.zagolive.activity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.decoration.SvgaLoader;
import com.calbetro.zagolive.network.model.StoreModels;
import com.calbetro.zagolive.utils.SvgImage;
import com.calbetro.zagolive.utils.Urls;
import com.bumptech.glide.Glide;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;

/**
 * Full-screen preview for a store item.
 *
 * The player is chosen by the asset type from the API, or by the URL
 * extension when the type is missing:
 *  - `.svga` URL  -> svgaplayer-android
 *  - .mp4/.webm   -> native VideoView
 *  - anything else -> plain ImageView (SVG or Glide)
 *
 * Usage:
 * <pre>
 *   StorePreviewDialog.show(this, item);
 * </pre>
 */
public class StorePreviewDialog {

    /**
     * Private constructor; the class is used only through its static show method.
     */
    private StorePreviewDialog() { }

    public static void show(final Activity activity, final StoreModels.StoreItem item) {
        // Does nothing for a finishing or destroyed activity, since a dialog cannot be shown on
        // it.
        if (activity.isFinishing() || activity.isDestroyed()) return;

        // The URL comes from item.preview() passed through Urls.mine; a null or empty result means
        // no dialog at all.
        String url = Urls.mine(item.preview());
        if (url == null || url.isEmpty()) return;

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_store_preview);

        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background with match-parent size lets the dialog layout fill
            // the whole screen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }

        final SVGAImageView svga = dialog.findViewById(R.id.previewSvgaId);
        final ImageView image = dialog.findViewById(R.id.previewImageId);
        final VideoView video = dialog.findViewById(R.id.previewVideoId);
        TextView name = dialog.findViewById(R.id.previewNameId);
        name.setText(item.name);

        // Tap anywhere to close.
        dialog.findViewById(R.id.previewRootId).setOnClickListener(v -> dialog.dismiss());

        // assetType is used verbatim, so any value other than SVGA or VIDEO, including STATIC,
        // goes to the image view; type is never null here, which the String switch needs.
        String type = item.assetType != null ? item.assetType : guessType(url);
        switch (type) {
            case "SVGA":  showSvga(svga, url); break;
            case "VIDEO": showVideo(video, url); break;
            default:      showImage(image, url); break;
        }

        // Stop playback when the dialog closes.
        dialog.setOnDismissListener(d -> {
            // Both players are stopped whichever one was used; the unused one was never started.
            svga.stopAnimation(true);
            video.stopPlayback();
        });

        dialog.show();
    }

    // =========================================================
    // Player routing
    // =========================================================

    private static void showSvga(final SVGAImageView view, String url) {
        view.setVisibility(View.VISIBLE);
        view.setLoops(0); // loop forever until closed
        // Loads asynchronously; the view is shown before the entity is ready and hidden again if
        // loading fails.
        SvgaLoader.get(view.getContext()).load(url, new SvgaLoader.Callback() {
            @Override public void onReady(SVGAVideoEntity e) {
                if (!view.isAttachedToWindow()) return; // dialog already closed
                view.setVideoItem(e);
                view.startAnimation();
            }
            @Override public void onFailed() { view.setVisibility(View.GONE); }
        });
    }

    private static void showVideo(final VideoView view, String url) {
        view.setVisibility(View.VISIBLE);
        // Loops the video once it is prepared, matching the endless SVGA loop.
        view.setOnPreparedListener(mp -> mp.setLooping(true));
        view.setOnErrorListener((mp, what, extra) -> {
            view.setVisibility(View.GONE);
            // Returning true marks the error as handled, so VideoView hides itself instead of
            // showing its own error dialog.
            return true;
        });
        try {
            view.setVideoURI(Uri.parse(url));
            view.start();
        } catch (Exception e) {
            // A URI or start failure hides the video view rather than leaving an empty player
            // visible.
            view.setVisibility(View.GONE);
        }
    }

    private static void showImage(ImageView view, String url) {
        view.setVisibility(View.VISIBLE);
        // SVG URLs go through SvgImage; every other static image is loaded by Glide.
        if (SvgImage.isSvg(url)) {
            SvgImage.into(view, url, 0);
        } else {
            Glide.with(view).load(url).into(view);
        }
    }

    /** Best-effort type from the URL extension when the API did not say. */
    private static String guessType(String url) {
        // Matches with contains, not endsWith, so an extension followed by a query still counts;
        // for example clip.MP4?x=1 lowercases to a match for VIDEO. SVGA is checked first.
        String u = url.toLowerCase();
        if (u.contains(".svga")) return "SVGA";
        if (u.contains(".mp4") || u.contains(".webm")) return "VIDEO";
        return "STATIC";
    }
}
