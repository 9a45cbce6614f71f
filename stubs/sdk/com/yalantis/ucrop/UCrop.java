/*
 * Stand-in for the uCrop library (com.yalantis:ucrop). The one release Maven Central serves (2.2.0) is built on the old
 * support library and lacks members the app calls; the AndroidX releases are not served here. Called members only,
 * written from the app's callers: a crop request travels as an Intent to UCropActivity, which writes the result.
 */
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

public class UCrop {

    public static final int RESULT_ERROR = Activity.RESULT_FIRST_USER + 1;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ERROR = "com.yalantis.ucrop.Error";
    static final String EXTRA_ASPECT_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_Y = "com.yalantis.ucrop.AspectRatioY";
    static final String EXTRA_MAX_X = "com.yalantis.ucrop.MaxSizeX";
    static final String EXTRA_MAX_Y = "com.yalantis.ucrop.MaxSizeY";

    private final Bundle extras = new Bundle();

    private UCrop(Uri source, Uri destination) {
        extras.putParcelable(EXTRA_INPUT_URI, source);
        extras.putParcelable(EXTRA_OUTPUT_URI, destination);
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        extras.putFloat(EXTRA_ASPECT_X, x);
        extras.putFloat(EXTRA_ASPECT_Y, y);
        return this;
    }

    public UCrop withMaxResultSize(int width, int height) {
        extras.putInt(EXTRA_MAX_X, width);
        extras.putInt(EXTRA_MAX_Y, height);
        return this;
    }

    public UCrop withOptions(Options options) {
        extras.putAll(options.bundle);
        return this;
    }

    public Intent getIntent(Context context) {
        return new Intent(context, UCropActivity.class).putExtras(extras);
    }

    /** The cropped file of a successful result, or null. */
    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    /** Look and output settings of the crop screen. */
    public static class Options {

        static final String FORMAT = "com.yalantis.ucrop.CompressionFormatName";
        static final String QUALITY = "com.yalantis.ucrop.CompressionQuality";
        static final String TITLE = "com.yalantis.ucrop.UcropToolbarTitleText";
        static final String TOOLBAR_COLOR = "com.yalantis.ucrop.ToolbarColor";
        static final String WIDGET_COLOR = "com.yalantis.ucrop.UcropToolbarWidgetColor";

        final Bundle bundle = new Bundle();

        public void setCompressionFormat(Bitmap.CompressFormat format) { bundle.putString(FORMAT, format.name()); }
        public void setCompressionQuality(int quality) { bundle.putInt(QUALITY, quality); }
        public void setToolbarTitle(String title) { bundle.putString(TITLE, title); }
        public void setToolbarColor(int color) { bundle.putInt(TOOLBAR_COLOR, color); }
        public void setToolbarWidgetColor(int color) { bundle.putInt(WIDGET_COLOR, color); }
        // The crop frame, grid, overlay, controls and logo are drawn by the real crop view only.
        public void setStatusBarColor(int color) { }
        public void setActiveControlsWidgetColor(int color) { }
        public void setLogoColor(int color) { }
        public void setCircleDimmedLayer(boolean circle) { }
        public void setShowCropGrid(boolean show) { }
        public void setShowCropFrame(boolean show) { }
        public void setFreeStyleCropEnabled(boolean enabled) { }
        public void setHideBottomControls(boolean hide) { }
    }
}
