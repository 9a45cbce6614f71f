package com.calbetro.zagolive.utils;

import android.view.View;
import android.widget.ImageView;

import com.calbetro.zagolive.decoration.SvgaLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.opensource.svgaplayer.SVGAImageView;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads gift artwork — an SVGA animation, an SVG, a video thumbnail or a plain
 * image — into the given views.
 */
public final class GiftArt {

    private GiftArt() {}

    // Latest load per animated view; a callback from an older load is ignored.
    private static final Map<SVGAImageView, Object> LOADS = new WeakHashMap<>();

    /**
     * Loads {@code url} into the views.
     *
     * @param still     ImageView for still sources (and the fallback icon)
     * @param animated  SVGAImageView for SVGA; pass the same view as
     *                  {@code still} when only one view is used
     * @param url       asset url, may be null
     * @param placeholder drawable shown while loading / on failure, 0 for none
     */
    public static void into(ImageView still, SVGAImageView animated, String url, int placeholder) {
        // Shared view: visibility of the other view is never toggled.
        boolean stillPlaysAnimation = still == animated;
        // Keeps the current frame if the view is detached and attached again.
        animated.setClearsAfterDetached(false);
        // Stops whatever a reused view was playing before the new url is loaded.
        animated.stopAnimation(true);
        final Object token = new Object();
        LOADS.put(animated, token);

        if (url == null || url.isEmpty()) {
            fallback(still, animated, placeholder, stillPlaysAnimation);
            return;
        }

        // Lowercased and stripped of its query only for the type check, so "A.SVGA?v=2" matches.
        // The original url is what gets loaded.
        String clean = url.toLowerCase();
        int q = clean.indexOf('?');
        // q > 0 leaves a url that starts with '?' whole.
        if (q > 0) clean = clean.substring(0, q);

        if (clean.endsWith(".svga")) {
            if (!stillPlaysAnimation) still.setVisibility(View.GONE);
            animated.setVisibility(View.VISIBLE);
            SvgaLoader.get(animated.getContext()).load(url, new SvgaLoader.Callback() {
                @Override
                public void onReady(SVGAVideoEntity entity) {
                    if (LOADS.get(animated) != token) return;
                    animated.setVideoItem(entity);
                    animated.startAnimation();
                }

                @Override
                public void onFailed() {
                    if (LOADS.get(animated) != token) return;
                    fallback(still, animated, placeholder, stillPlaysAnimation);
                }
            });
            return;
        }

        if (!stillPlaysAnimation) animated.setVisibility(View.GONE);
        still.setVisibility(View.VISIBLE);
        if (clean.endsWith(".mp4") || clean.endsWith(".webm")) {
            // Videos show a still thumbnail, not playback.
            VideoThumb.into(still, url);
        } else if (SvgImage.isSvg(clean)) {
            SvgImage.into(still, url, placeholder);
        } else {
            Glide.with(still).load(url).placeholder(placeholder).error(placeholder).into(still);
        }
    }

    private static void fallback(ImageView still, SVGAImageView animated, int placeholder,
                                 boolean stillPlaysAnimation) {
        if (!stillPlaysAnimation) animated.setVisibility(View.GONE);
        // With no placeholder, the still view is hidden rather than left showing an old image.
        if (placeholder == 0) {
            still.setVisibility(View.GONE);
        } else {
            still.setVisibility(View.VISIBLE);
            still.setImageResource(placeholder);
        }
    }
}
