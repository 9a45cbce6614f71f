package com.calbetro.zagolive.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.calbetro.zagolive.R;

/**
 * Draws a countdown ring: a full track circle plus a highlighted arc that depletes clockwise as
 * time runs out, with the remaining whole seconds (rounded up) in the center. Call
 * {@link #start(long, OnFinished)} to run for a duration, or
 * {@link #startUntil(long, long, OnFinished)} to run until an absolute epoch-ms deadline.
 */
public class PkCountdownView extends View {

    public interface OnFinished {
        void run();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBox = new RectF();

    private long totalMs;
    private long endAtMs;
    private OnFinished onFinished;
    private boolean running;

    /**
     * Redraws before checking the deadline. running is already false when the last frame draws, so
     * that frame shows an empty arc and 0.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!running) return;
            invalidate();
            if (System.currentTimeMillis() >= endAtMs) {
                running = false;
                if (onFinished != null) onFinished.run();
            } else {
                // Keeps rescheduling itself until the deadline passes or stop() clears running.
                postDelayed(this, 33); // ~30fps redraw
            }
        }
    };

    public PkCountdownView(Context context) { this(context, null); }

    public PkCountdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(0x33FFFFFF);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setColor(0xFFF76900);
        textPaint.setColor(ContextCompat.getColor(context, R.color.text_color));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setFakeBoldText(true);
    }

    /** Starts the ring counting down from {@code totalMs} locally. */
    public void start(long totalMs, OnFinished onFinished) {
        // Drops any pending tick first, so restarting never leaves two tick chains running at
        // double rate.
        removeCallbacks(tick);
        // At least 1 ms, so the arc fraction never divides by zero. A zero or negative duration
        // finishes on the first tick.
        this.totalMs = Math.max(totalMs, 1);
        this.endAtMs = System.currentTimeMillis() + this.totalMs;
        this.onFinished = onFinished;
        this.running = true;
        post(tick);
    }

    /**
     * Starts the ring to end at an absolute {@code endAtEpochMs} deadline.
     * {@code totalMs} is only the full-arc span.
     */
    public void startUntil(long endAtEpochMs, long totalMs, OnFinished onFinished) {
        removeCallbacks(tick);
        this.totalMs = Math.max(totalMs, 1);
        // Compared against System.currentTimeMillis(), so this must be on the same epoch-ms clock.
        // A deadline already in the past finishes on the first tick.
        this.endAtMs = endAtEpochMs;
        this.onFinished = onFinished;
        this.running = true;
        post(tick);
    }

    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    public boolean isRunning() { return running; }

    /**
     * Stops ticking so no queued tick runs onFinished after the view leaves the window.
     */
    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (w == 0 || h == 0) return;
        float size = Math.min(w, h);
        float stroke = size / 12f;
        trackPaint.setStrokeWidth(stroke);
        arcPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(size / 2.6f);

        // Half the stroke keeps the ring inside the square, and 4% of size adds a margin. For size
        // 120: stroke 10, pad 5 + 4.8 = 9.8.
        float pad = stroke / 2f + size * 0.04f;
        arcBox.set((w - size) / 2f + pad, (h - size) / 2f + pad,
                (w + size) / 2f - pad, (h + size) / 2f - pad);

        long remaining = running ? Math.max(0, endAtMs - System.currentTimeMillis()) : 0;
        float fraction = totalMs > 0 ? (float) remaining / (float) totalMs : 0f;
        // With startUntil the deadline can lie more than totalMs ahead, so the arc is capped at a
        // full circle.
        if (fraction > 1f) fraction = 1f;

        canvas.drawArc(arcBox, 0, 360, false, trackPaint);
        canvas.drawArc(arcBox, -90, fraction * 360f, false, arcPaint);

        // Rounds up: 1500 ms shows 2, 1 ms shows 1, and only 0 shows 0.
        long secs = (remaining + 999) / 1000;
        // ascent is negative, so this moves the baseline down to center the glyphs vertically on
        // the ring.
        float textY = arcBox.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(String.valueOf(secs), arcBox.centerX(), textY, textPaint);
    }
}
