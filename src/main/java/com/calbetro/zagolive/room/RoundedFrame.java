/*
 * A FrameLayout that clips its children's drawing to a rounded rectangle, with the corner radius
 * read once from a dimension resource; the clip path is rebuilt on every size change and applied
 * in dispatchDraw unless clipping is switched off.
 */
package com.calbetro.zagolive.room;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.calbetro.zagolive.R;

public class RoundedFrame extends FrameLayout {

    private final float radius;
    private final Path clip = new Path();
    private boolean clipEnabled = true;

    public RoundedFrame(Context context) { this(context, null); }
    public RoundedFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = getResources().getDimension(R.dimen._12sdp);
    }

    public void setClipEnabled(boolean enabled) {
        // Skips invalidate when the value is unchanged.
        if (clipEnabled == enabled) return;
        clipEnabled = enabled;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clip.reset();
        clip.addRoundRect(0, 0, w, h, radius, radius, Path.Direction.CW);
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // Before the first size change the path is empty, so children draw unclipped.
        if (clipEnabled && !clip.isEmpty()) canvas.clipPath(clip);
        super.dispatchDraw(canvas);
    }
}
