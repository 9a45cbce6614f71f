package com.calbetro.zagolive.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.view.WindowCompat;

import com.calbetro.zagolive.R;

/**
 * The standard in-app header: back arrow + title on a transparent background. Colour is a
 * single attribute — the back arrow and the text always change together, and the
 * status-bar icons follow the header colour.
 * <p>
 * By default the back arrow finishes the hosting activity.
 * <pre>
 *   &lt;com.calbetro.zagolive.view.AppHeader
 *       app:headerTitle="@string/title_profile"
 *       app:headerTint="@color/white"
 *       app:headerBack="true" /&gt;
 * </pre>
 */
public class AppHeader extends RelativeLayout {

    private final ImageView back;
    private final TextView title;

    public AppHeader(Context context) {
        this(context, null);
    }

    public AppHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AppHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Attached to this view, so the layout's views become children of the header and can be
        // found below.
        LayoutInflater.from(context).inflate(R.layout.view_app_header, this, true);

        back = findViewById(R.id.backButtonId);
        title = findViewById(R.id.headerTitleId);

        int padV = getResources().getDimensionPixelSize(R.dimen.app_header_padding_vertical);
        int padH = getResources().getDimensionPixelSize(R.dimen.app_header_padding_horizontal);
        setPadding(padH, padV, padH, padV);
        setBackgroundColor(Color.TRANSPARENT);

        // Clear the status bar colour so the header shows through behind it.
        if (context instanceof Activity) {
            ((Activity) context).getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        // Default back action. setOnBackClickListener replaces it.
        back.setOnClickListener(v -> {
            // The context is read at click time. Nothing happens if it is not an Activity, for
            // example a wrapper context.
            Context c = getContext();
            if (c instanceof Activity) ((Activity) c).finish();
        });

        // Without XML attributes, the title, colours, status-bar icons and back visibility keep
        // the layout's defaults.
        if (attrs == null) return;
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AppHeader);
        try {
            CharSequence text = a.getText(R.styleable.AppHeader_headerTitle);
            if (text != null) title.setText(text);
            // app:headerTint is the single colour (title-color kept as alias)
            int color = a.getColor(R.styleable.AppHeader_headerTint,
                    a.getColor(R.styleable.AppHeader_headerTitleColor, 0xFFFFFFFF));
            // Colour order is headerTint, then headerTitleColor, then opaque white.
            title.setTextColor(color);
            back.setColorFilter(color);
            if (context instanceof Activity) {
                Window w = ((Activity) context).getWindow();
                // A dark header colour turns on the light-status-bar appearance, meaning dark
                // icons, so the icons match the header text.
                WindowCompat.getInsetsController(w, w.getDecorView())
                        .setAppearanceLightStatusBars(isDark(color));
            }
            // The back arrow stays visible unless headerBack is false.
            back.setVisibility(a.getBoolean(R.styleable.AppHeader_headerBack, true)
                    ? VISIBLE : GONE);
        } finally {
            a.recycle();
        }
    }

    /**
     * Weighted luma over 0–255 channels, ignoring alpha. White scores 255 and is not dark. Pure
     * red scores 0.299*255 ≈ 76 and is dark.
     */
    private static boolean isDark(int color) {
        double lum = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return lum < 140;
    }

    public void setTitle(@StringRes int resId) {
        title.setText(resId);
    }

    public void setTitle(CharSequence text) {
        title.setText(text);
    }

    public void setOnBackClickListener(OnClickListener listener) {
        back.setOnClickListener(listener);
    }

    public void setBackVisible(boolean visible) {
        back.setVisibility(visible ? VISIBLE : GONE);
    }

    public View backButton() {
        return back;
    }
}
