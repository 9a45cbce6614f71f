/*
 * Turns a decoded SVG resource into a Glide resource that holds a PictureDrawable, so an SVG
 * request ends in something a view can draw.
 */
package com.calbetro.zagolive.utils;

import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.SimpleResource;
import com.bumptech.glide.load.resource.transcode.ResourceTranscoder;
import com.caverock.androidsvg.SVG;

/** Renders a decoded SVG document into a PictureDrawable for Glide. */
public class SvgDrawableTranscoder implements ResourceTranscoder<SVG, PictureDrawable> {

    @Override
    public Resource<PictureDrawable> transcode(@NonNull Resource<SVG> toTranscode,
                                               @NonNull Options options) {
        // The options argument plays no part; the whole SVG is rendered into one Picture and
        // wrapped in a SimpleResource.
        return new SimpleResource<>(new PictureDrawable(toTranscode.get().renderToPicture()));
    }
}
