/*
 * Stand-in for com.opensource.svgaplayer.SVGAImageView (SVGAPlayer): the player is not served (it
 * is a renderer). The entity set is kept as the view's drawable (an SVGADrawable, which paints
 * nothing). Playing steps through its frames on the main looper at its frame rate, calling onStep
 * per frame; at the end of a pass it calls onRepeat and starts again, or, when the passes set by
 * setLoops (0 = endless) are done, stops and calls onFinished.
 */
package com.opensource.svgaplayer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SVGAImageView extends ImageView {

    public enum FillMode {
        /** Stays on the last frame after the last pass. */
        Forward,
        /** Clears after the last pass. */
        Clear
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private SVGACallback callback;
    private int loops;
    private boolean clearsAfterStop = true;
    private boolean clearsAfterDetached = true;
    private FillMode fillMode = FillMode.Forward;
    private int frame;
    private int pass;
    /** Whether the view shows no frame; the drawable paints none either way. */
    private boolean cleared;

    public SVGAImageView(Context context) {
        super(context);
    }

    public SVGAImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGAImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        setImageDrawable(videoItem == null ? null : new SVGADrawable(videoItem));
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public void setClearsAfterStop(boolean clearsAfterStop) {
        this.clearsAfterStop = clearsAfterStop;
    }

    public void setClearsAfterDetached(boolean clearsAfterDetached) {
        this.clearsAfterDetached = clearsAfterDetached;
    }

    public void setFillMode(FillMode fillMode) {
        this.fillMode = fillMode;
    }

    /** Plays from the first frame; does nothing without an entity. */
    public void startAnimation() {
        stepToFrame(0, true);
    }

    /** Shows {@code frame}, and plays on from there when {@code andPlay}. */
    public void stepToFrame(int frame, boolean andPlay) {
        handler.removeCallbacks(tick);
        SVGAVideoEntity videoItem = videoItem();
        if (videoItem == null) return;
        this.frame = frame;
        pass = 0;
        cleared = false;
        if (andPlay) handler.postDelayed(tick, 1000L / videoItem.fps);
    }

    public void stopAnimation() {
        stopAnimation(clearsAfterStop);
    }

    public void stopAnimation(boolean clear) {
        handler.removeCallbacks(tick);
        cleared = clear;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation(clearsAfterDetached);
        if (clearsAfterDetached) setVideoItem(null);
    }

    private SVGAVideoEntity videoItem() {
        Drawable d = getDrawable();
        return d instanceof SVGADrawable ? ((SVGADrawable) d).videoItem : null;
    }

    private void tick() {
        SVGAVideoEntity videoItem = videoItem();
        if (videoItem == null) return;
        SVGACallback cb = callback;
        if (++frame >= videoItem.frames) {
            if (loops > 0 && ++pass >= loops) {
                frame = videoItem.frames - 1;
                cleared = clearsAfterStop || fillMode == FillMode.Clear;
                if (cb != null) cb.onFinished();
                return;
            }
            frame = 0;
            if (cb != null) cb.onRepeat();
        }
        if (cb != null) cb.onStep(frame, (frame + 1) / (double) videoItem.frames);
        handler.postDelayed(tick, 1000L / videoItem.fps);
    }
}
