package com.calbetro.zagolive.utils;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;
import com.caverock.androidsvg.SVG;

import java.io.InputStream;

/**
 * The app's Glide module: teaches Glide to load SVG files as PictureDrawables
 * ({@code Glide.with(v).as(PictureDrawable.class)}).
 */
@GlideModule
public final class SvgGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
        registry.register(SVG.class, PictureDrawable.class, new SvgDrawableTranscoder())
                .append(InputStream.class, SVG.class, new SvgDecoder());
    }

    /** No library modules are declared in the manifest, so it is not read. */
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
