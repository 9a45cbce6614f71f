package com.calbetro.zagolive.utils;

import android.graphics.drawable.PictureDrawable;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Locale;

/** Loads an image URL into an ImageView: SVG files as pictures, anything else through plain Glide. */
public final class SvgImage {

    private SvgImage() {}

    /** True when the path ends in ".svg", in any case; a query string is ignored. */
    public static boolean isSvg(String url) {
        if (url == null) return false;
        int q = url.indexOf('?');
        String path = q >= 0 ? url.substring(0, q) : url;
        return path.toLowerCase(Locale.US).endsWith(".svg");
    }

    /** placeholderRes shows while loading and on failure; 0 shows nothing. */
    public static void into(ImageView view, String url, int placeholderRes) {
        if (isSvg(url)) {
            Glide.with(view).as(PictureDrawable.class).load(url)
                    .placeholder(placeholderRes).error(placeholderRes)
                    .listener(new SvgSoftwareLayerSetter())
                    .into(view);
        } else {
            Glide.with(view).load(url)
                    .placeholder(placeholderRes).error(placeholderRes)
                    .into(view);
        }
    }
}
