/*
 * Zooms and pans an image by setting the view's own scale and translation. Both gesture detectors
 * receive every touch, and pinch, double-tap and drag all go through apply. apply clamps the scale
 * to 1–4 and keeps the pan within the enlarged area.
 */
package com.calbetro.zagolive.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Pinch-zoom + pan + double-tap for an image. Zooms by scaling and translating the view
 * itself.
 */
public class ZoomImageView extends AppCompatImageView {

    private static final float MIN = 1f;
    private static final float MAX = 4f;

    private float scale = 1f;
    private float dx;
    private float dy;

    private final ScaleGestureDetector scaler;
    private final GestureDetector gestures;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = new ScaleGestureDetector(context,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector d) {
                        // A pinch multiplies the current scale and keeps the current pan.
                        apply(scale * d.getScaleFactor(), dx, dy);
                        return true;
                    }
                });
        gestures = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        // Double-tap toggles: above about 1x it resets to 1x and centres,
                        // otherwise it zooms to 2.5x centred.
                        apply(scale > 1.05f ? MIN : 2.5f, 0, 0);
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent down, MotionEvent move, float dx, float dy) {
                        if (scale <= 1.01f) return false; // no panning when not zoomed
                        // Scroll distances are the old position minus the new one, so they are
                        // subtracted to move the image with the finger.
                        apply(scale, ZoomImageView.this.dx - dx, ZoomImageView.this.dy - dy);
                        return true;
                    }
                });
    }

    private void apply(float newScale, float newDx, float newDy) {
        scale = Math.max(MIN, Math.min(MAX, newScale));
        // Clamp pan so zoomed edges can't leave the view's bounds.
        float maxX = Math.max(0, (getWidth() * scale - getWidth()) / 2f);
        float maxY = Math.max(0, (getHeight() * scale - getHeight()) / 2f);
        dx = Math.max(-maxX, Math.min(maxX, newDx));
        dy = Math.max(-maxY, Math.min(maxY, newDy));
        setScaleX(scale);
        setScaleY(scale);
        setTranslationX(dx);
        setTranslationY(dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        gestures.onTouchEvent(event);
        // Returning true claims the whole gesture, so later events in it keep arriving here.
        return true;
    }
}
