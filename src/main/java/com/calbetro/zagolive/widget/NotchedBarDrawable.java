/*
 * Draws a bar whose flat top edge rises at the centre into a rounded dome, joined by two small
 * fillet arcs, with rounded top and bottom corners; the shape is filled, then stroked with a
 * vertical gradient. The constructor sets density-scaled defaults. Each geometry setter stores its
 * value and calls rebuild, which rebuilds the shared Path once bounds exist, and onBoundsChange
 * rebuilds it on every resize. draw only paints that cached path.
 */
package com.calbetro.zagolive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public class NotchedBarDrawable extends Drawable {

    /**
     * Defaults in dp; the constructor converts them to pixels, while the setters take pixels.
     */
    private static final float DEF_NOTCH_DEPTH = 32f;
    private static final float DEF_NOTCH_RADIUS = 34f;
    private static final float DEF_FILLET_RADIUS = 18.5f;
    private static final float DEF_TOP_CORNER = 20f;
    private static final float DEF_BOTTOM_CORNER = 14f;
    private static final float DEF_STROKE_WIDTH = 1f;

    private static final int DEF_FILL = 0xFF0B0710;
    private static final int DEF_STROKE_TOP = 0xFF3B383A;
    private static final int DEF_STROKE_BOTTOM = 0xFF0B0710;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Path path = new Path();
    private final RectF tmp = new RectF();

    private float notchDepth;
    private float notchRadius;
    private float filletRadius;
    private float topCorner;
    private float bottomCorner;
    private float strokeWidth;

    private int strokeTopColor = DEF_STROKE_TOP;
    private int strokeBottomColor = DEF_STROKE_BOTTOM;

    public NotchedBarDrawable(Context context) {
        notchDepth = dp(context, DEF_NOTCH_DEPTH);
        notchRadius = dp(context, DEF_NOTCH_RADIUS);
        filletRadius = dp(context, DEF_FILLET_RADIUS);
        topCorner = dp(context, DEF_TOP_CORNER);
        bottomCorner = dp(context, DEF_BOTTOM_CORNER);
        strokeWidth = dp(context, DEF_STROKE_WIDTH);

        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(DEF_FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
    }

    private static float dp(Context c, float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                c.getResources().getDisplayMetrics());
    }

    public void setNotchDepth(float px) {
        notchDepth = px;
        rebuild();
    }

    public void setNotchRadius(float px) {
        notchRadius = px;
        rebuild();
    }

    public void setFilletRadius(float px) {
        filletRadius = px;
        rebuild();
    }

    public void setTopCorner(float px) {
        topCorner = px;
        rebuild();
    }

    public void setBottomCorner(float px) {
        bottomCorner = px;
        rebuild();
    }

    /**
     * Colour does not alter the outline, so only a redraw is requested.
     */
    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidateSelf();
    }

    public void setStrokeColors(int top, int bottom) {
        strokeTopColor = top;
        strokeBottomColor = bottom;
        rebuild();
    }

    /**
     * The width also sets buildPath's half-stroke inset, so the outline is rebuilt.
     */
    public void setStrokeWidth(float px) {
        strokeWidth = px;
        strokePaint.setStrokeWidth(px);
        rebuild();
    }

    public float getNotchDepth() {
        return notchDepth;
    }

    /**
     * Offset of the dome circle's centre below the stroke-inset top edge, where buildPath puts the
     * circle's top.
     */
    public float getNotchCenterY() {
        return notchRadius;
    }

    /**
     * Until bounds exist, the path is left for onBoundsChange to build.
     */
    private void rebuild() {
        if (!getBounds().isEmpty()) {
            buildPath(getBounds());
        }
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        buildPath(bounds);
    }

    private void buildPath(Rect bounds) {
        path.reset();

        float inset = strokeWidth / 2f;
        final float left = bounds.left + inset;
        final float right = bounds.right - inset;
        final float top = bounds.top + inset;
        final float bottom = bounds.bottom - inset;
        final float width = right - left;
        final float height = bottom - top;
        if (width <= 0 || height <= 0) return;

        // The dome may not rise above the whole height; what lies below barTop is the body.
        final float depth = Math.min(notchDepth, height);

        final float barTop = top + depth;
        final float bodyHeight = bottom - barTop;

        final float topR = clamp(topCorner, width / 2f, bodyHeight);
        final float botR = clamp(bottomCorner, width / 2f, bodyHeight);

        // Horizontal offset of the fillet centres from cx; each fillet circle touches the notch circle.
        final float s = notchRadius + filletRadius;
        // Fillet centres sit at barTop - filletRadius and the dome centre at top + notchRadius, a
        // vertical gap of s - depth, so touching needs halfW² = s² - (s - depth)² = depth(2s -
        // depth). With the defaults at density 1: s = 52.5, depth 32, halfW = √2336 ≈ 48.3.
        float halfW = 0f;
        if (s > 0f && depth > 0f && depth < 2f * s) {
            halfW = (float) Math.sqrt(depth * (2f * s - depth));
        }

        // theta is the angle, clockwise from +x with y down, from a fillet centre to the dome
        // centre, where both arcs meet; here atan2(20.5, 48.3) ≈ 23°. A depth of 2s or more leaves
        // halfW at 0 and draws no dome.
        float theta = 0f;
        if (halfW > 0f) {
            theta = (float) Math.toDegrees(Math.atan2(s - depth, halfW));
        }

        final float cx = (left + right) / 2f;
        // The dome is drawn only if its left fillet starts right of the top-left corner; otherwise
        // the top edge stays straight at barTop.
        final boolean hasNotch = halfW > 0f && (cx - halfW) > left + topR;

        // The outline runs clockwise; each arcTo with forceMoveTo false also draws a straight line
        // from the current point to the arc's start.
        path.moveTo(left, barTop + topR);
        path.arcTo(rect(left, barTop, left + 2 * topR, barTop + 2 * topR),
                180f, 90f, false);

        if (hasNotch) {
            path.lineTo(cx - halfW, barTop);

            path.arcTo(rect(cx - halfW - filletRadius, barTop - 2 * filletRadius,
                            cx - halfW + filletRadius, barTop),
                    90f, -(90f - theta), false);

            // Starts at 180 + theta, the same tangent point seen from the dome centre, and passes
            // over the top at 270 to 360 - theta, where the mirrored right fillet begins.
            path.arcTo(rect(cx - notchRadius, top, cx + notchRadius, top + 2 * notchRadius),
                    180f + theta, 180f - 2 * theta, false);

            path.arcTo(rect(cx + halfW - filletRadius, barTop - 2 * filletRadius,
                            cx + halfW + filletRadius, barTop),
                    180f - theta, -(90f - theta), false);
        }

        path.lineTo(right - topR, barTop);
        path.arcTo(rect(right - 2 * topR, barTop, right, barTop + 2 * topR), 270f, 90f, false);
        path.arcTo(rect(right - 2 * botR, bottom - 2 * botR, right, bottom), 0f, 90f, false);
        path.arcTo(rect(left, bottom - 2 * botR, left + 2 * botR, bottom), 90f, 90f, false);
        path.close();

        // A new shader is made on each build because its end points follow the bounds; the
        // gradient starts a quarter of the dome depth below the top.
        strokePaint.setShader(new LinearGradient(
                cx, top + depth / 4f, cx, bottom,
                strokeTopColor, strokeBottomColor, Shader.TileMode.CLAMP));
    }

    private static float clamp(float radius, float maxHalfWidth, float maxHeight) {
        return Math.max(0f, Math.min(radius, Math.min(maxHalfWidth, maxHeight)));
    }

    /**
     * Returns the shared tmp oval, so each result must be used before the next call.
     */
    private RectF rect(float l, float t, float r, float b) {
        tmp.set(l, t, r, b);
        return tmp;
    }

    @Override
    public void draw(Canvas canvas) {
        // The path stays empty until bounds with a positive inner size have been seen.
        if (path.isEmpty()) return;
        canvas.drawPath(path, fillPaint);
        if (strokeWidth > 0f) {
            canvas.drawPath(path, strokePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        strokePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
