package com.calbetro.zagolive.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calbetro.zagolive.R;

/**
 * A frame whose height is driven by its measured width and a width:height ratio.
 *
 * <p>The ratio is set with {@code app:contentRatio} as a W:H string like "3:4"
 * or a bare number. {@code app:contentSideInset} shrinks the measured width by
 * the given inset on each side before the height is computed.
 */
public class AspectRatioBox extends FrameLayout {

    /**
     * Zero means no usable ratio, so onMeasure falls back to plain FrameLayout measuring.
     */
    private float ratio;          // width / height
    private float sideInset;      // px, per side

    public AspectRatioBox(Context c) { this(c, null); }
    public AspectRatioBox(Context c, AttributeSet a) { this(c, a, 0); }

    public AspectRatioBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Without attributes the ratio stays 0 until setContentRatio supplies one.
        if (attrs == null) return;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioBox);
        ratio = parseRatio(ta.getString(R.styleable.AspectRatioBox_contentRatio));
        sideInset = ta.getDimension(R.styleable.AspectRatioBox_contentSideInset, 0);
        ta.recycle();
    }

    /** "3:4" → 0.75 (width / height). Also tolerates a bare number. */
    private static float parseRatio(String s) {
        // Every unusable input (blank, unparseable, zero or negative height) becomes 0, the "no
        // ratio" value.
        if (s == null || s.trim().isEmpty()) return 0;
        try {
            int colon = s.indexOf(':');
            if (colon < 0) return Float.parseFloat(s.trim());
            float w = Float.parseFloat(s.substring(0, colon).trim());
            float h = Float.parseFloat(s.substring(colon + 1).trim());
            return h > 0 ? w / h : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setContentRatio(float widthOverHeight) {
        // Skips a relayout when the ratio is unchanged.
        if (ratio == widthOverHeight) return;
        ratio = widthOverHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthPx = MeasureSpec.getSize(widthMeasureSpec);

        // No usable ratio or width yet: measure like a plain FrameLayout.
        if (ratio <= 0 || widthMode == MeasureSpec.UNSPECIFIED || widthPx <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Example: width 300, inset 20 per side gives content 260; at ratio 0.75 the height is
        // round(346.7) = 347 plus vertical padding.
        float contentWidth = widthPx - sideInset * 2f;
        // Falls back to the full width when the insets use up the whole width.
        if (contentWidth <= 0) contentWidth = widthPx;
        int heightPx = Math.round(contentWidth / ratio) + getPaddingTop() + getPaddingBottom();
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(widthPx, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightPx, MeasureSpec.EXACTLY));
    }
}
