/*
 * Shows tapped reactions as emoji that float up over a FrameLayout and then disappear. spawn picks
 * a start point near the bottom of the container, and launch adds a hidden TextView there. Once
 * the view has been measured, animate pops it in with a scale overshoot. A linear 2600 ms animator
 * then moves it upward with a sine sway and fades it out. At the end the animator removes the
 * view, so the container's child count is both the live-emoji count and the cap.
 */
package com.calbetro.zagolive.room;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Random;

public class EmojiRain {

    public static final String[] EMOJIS =
            {"❤️", "😍", "👍", "🔥", "😂", "🎉"};

    private static final int MAX_ON_SCREEN = 40;
    private static final long POP_MS = 260;
    private static final long RISE_MS = 2600;

    private final FrameLayout container;
    private final Random random = new Random();

    public EmojiRain(FrameLayout container) {
        this.container = container;
        container.setClickable(false);
        container.setFocusable(false);
    }

    /**
     * Any index below zero or past the end falls back to the first emoji, so callers never get an
     * ArrayIndexOutOfBoundsException.
     */
    public static String at(int index) {
        return (index < 0 || index >= EMOJIS.length)
                ? EMOJIS[0] : EMOJIS[index];
    }

    public void spawn(int index) {
        int w = container.getWidth();
        int h = container.getHeight();
        // Before layout the container reports zero size, so the spawn is dropped rather than
        // placed at the origin.
        if (w == 0 || h == 0) return;

        // The mean of two uniform floats has a triangular spread that peaks at 0.5, so emojis
        // cluster toward the middle.
        float spread = (random.nextFloat() + random.nextFloat()) / 2f;
        // Maps the spread onto 12%–88% of the width; for example, w=1000 and spread=0.5 give
        // x=500.
        float x = w * (0.12f + spread * 0.76f);
        // Starts about 70dp above the bottom edge, plus or minus up to 20dp.
        float y = h - dp(70) + jitter(dp(20));
        launch(index, x, y);
    }

    private void launch(int index, float startX, float startY) {
        // Counts every child of the container, not just emojis, against the 40 limit.
        if (container.getChildCount() >= MAX_ON_SCREEN) return;

        final TextView view = new TextView(container.getContext());
        view.setText(at(index));
        view.setTextSize(26);
        view.setIncludeFontPadding(false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.TOP;
        view.setLayoutParams(lp);
        view.setClickable(false);
        // Kept invisible until the posted block has positioned it, so it never flashes at the
        // top-left corner.
        view.setAlpha(0f);
        container.addView(view);

        // Runs after the view is measured, so its width and height can centre it on the requested
        // start point.
        view.post(() -> {
            float x = startX - view.getWidth() / 2f;
            float y = startY - view.getHeight() / 2f;
            view.setX(x);
            view.setY(y);
            view.setAlpha(1f);
            animate(view, x, y);
        });
    }

    private void animate(final TextView view, final float startX,
                         final float startY) {
        view.setScaleX(0.2f);
        view.setScaleY(0.2f);
        view.animate().scaleX(1f).scaleY(1f)
                .setDuration(POP_MS)
                .setInterpolator(new OvershootInterpolator(3.2f))
                .start();

        // Rises 55%–90% of its start height, so it never reaches the top; for example, startY=1000
        // rises between 550 and 900 px.
        final float rise = startY * (0.55f + random.nextFloat() * 0.35f);
        final float sway = dp(18) + random.nextFloat() * dp(26);
        final float phase = random.nextFloat() * (float) Math.PI * 2f;
        final float waves = 1.5f + random.nextFloat();

        ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(RISE_MS);
        anim.setInterpolator(new LinearInterpolator());
        anim.addUpdateListener(a -> {
            float t = (float) a.getAnimatedValue();
            view.setY(startY - rise * t);
            // Swings up to ±sway around the start x, completing 1.5–2.5 full waves over the rise,
            // offset by a random phase.
            view.setX(startX
                    + (float) Math.sin(phase + t * waves * 2 * Math.PI) * sway);
            // Stays fully opaque for the first 60%, then fades linearly to 0; at t=0.8 alpha is
            // 0.5.
            view.setAlpha(t < 0.6f ? 1f : (1f - (t - 0.6f) / 0.4f));
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Stops any leftover scale animation before the view is detached.
                view.animate().cancel();
                container.removeView(view);
            }
        });
        anim.start();
    }

    /**
     * Cancels each child's property animation and then removes every child at once.
     */
    public void clear() {
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            container.getChildAt(i).animate().cancel();
        }
        container.removeAllViews();
    }

    /**
     * Returns a uniform value in [-range, range).
     */
    private float jitter(float range) {
        return (random.nextFloat() - 0.5f) * 2f * range;
    }

    /**
     * Converts dp to pixels using the display density.
     */
    private float dp(float value) {
        return value * container.getResources().getDisplayMetrics().density;
    }
}
