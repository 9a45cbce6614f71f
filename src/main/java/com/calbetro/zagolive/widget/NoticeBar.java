/*
 * Shows a single-line notice from app config on a solid or gradient background and keeps it moving
 * with one of five animations. apply repaints through paint and normalizes the animation name.
 * Unless nothing visible changed, it stops the current motion and posts run, so that run starts
 * after layout. run either hands off to marquee, which scrolls the label plus duplicate copies
 * inside one horizontal track, or calls center followed by fadeCycle or slideCycle, which animate
 * the same track in place. appliedText, appliedAnimation and appliedSpeed keep the last settings,
 * so attaching or a width change can restart the same animation; detaching stops it.
 */
package com.calbetro.zagolive.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.model.ApiModels;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NoticeBar extends FrameLayout {

    /**
     * Fade and slide timings in ms: FADE_MS is each in or out transition, HOLD_MS the pause while
     * fully shown, and GAP_MS the extra delay before each new fade-in.
     */
    private static final float MIN_HEIGHT_DP = 30f;
    private static final float PAD_V_DP = 6f;
    private static final float GAP_DP = 100f;
    private static final long HOLD_MS = 2600;
    private static final long FADE_MS = 700;
    private static final long GAP_MS = 400;

    private final TextView label;
    private final LinearLayout track;
    /**
     * Extra TextViews placed after label inside track, used only while scrolling.
     */
    private final List<TextView> scrollCopies = new ArrayList<>();
    private ValueAnimator scroller;
    private float density = 2f;

    /**
     * Last applied settings; appliedText is null while hidden, which keeps onAttachedToWindow from
     * restarting anything.
     */
    private String appliedText;
    private String appliedAnimation;
    private int appliedSpeed = 55;

    public NoticeBar(Context context) {
        this(context, null);
    }

    public NoticeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;

        // With no ellipsis, the label measures to the full text width that the marquee period is
        // based on.
        label = new TextView(context);
        label.setSingleLine(true);
        label.setEllipsize(null);
        label.setIncludeFontPadding(false);
        label.setGravity(Gravity.CENTER_VERTICAL);

        track = new LinearLayout(context);
        track.setOrientation(LinearLayout.HORIZONTAL);
        // The track does not clip, so copies laid out past its edge still draw; the bar clips to
        // its own bounds.
        track.setClipChildren(false);
        track.setClipToPadding(false);
        track.addView(label);
        LayoutParams trackLp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        trackLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        track.setLayoutParams(trackLp);
        addView(track);

        setMinimumHeight(Math.round(MIN_HEIGHT_DP * density));
        setClipChildren(true);
        setClipToPadding(true);
    }

    public void apply(AppConfigManager config) {
        apply(config.homeNotice());
    }

    public void apply(ApiModels.AppConfig.HomeNotice notice) {
        // A null or blank text, or a disabled notice, hides the bar and stops all motion.
        String text = notice.text == null ? "" : notice.text.trim();
        if (!notice.enabled || text.isEmpty()) {
            stop();
            appliedText = null;
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);

        // Colour and size are read before paint, so the comparison below also catches a config
        // that changed only the text style.
        int oldColor = label.getCurrentTextColor();
        float oldSize = label.getTextSize();
        paint(notice);

        String animation = normalize(notice.animation);
        // Speeds below 10 dp per second, including 0 or negative values, become 10.
        int speed = Math.max(10, notice.speed);
        boolean sameAnimation = text.equals(appliedText)
                && animation.equals(appliedAnimation)
                && speed == appliedSpeed
                && label.getCurrentTextColor() == oldColor
                && label.getTextSize() == oldSize;

        appliedText = text;
        appliedAnimation = animation;

        label.setText(text);

        // With the same text, text colour, text size, animation and speed while attached, the
        // running animation keeps going instead of restarting from zero. The background was still
        // repainted above.
        if (sameAnimation && isAttachedToWindow()) {
            return;
        }

        appliedSpeed = speed;

        stop();
        // Posting defers run until after the pending layout pass, so getWidth is known;
        // appliedSpeed is read when the message runs.
        post(() -> run(animation, appliedSpeed));
    }

    private void paint(ApiModels.AppConfig.HomeNotice notice) {
        int textColor = parse(notice.textColor, Color.WHITE);
        // Text is white when textColor is missing or invalid and 12 sp when textSize is zero or
        // less; padding is 10 dp horizontally and 6 dp vertically.
        float textSp = notice.textSize > 0 ? notice.textSize : 12f;
        int padH = Math.round(10 * density);
        int padV = Math.round(PAD_V_DP * density);

        label.setTextColor(textColor);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        label.setPadding(padH, padV, padH, padV);

        // A new drawable is made on each call: one colour gives a solid fill, two or more give a
        // gradient in the direction from orientationOf.
        GradientDrawable background = new GradientDrawable();
        int[] colors = colorsOf(notice);
        if (colors.length == 1) {
            background.setColor(colors[0]);
        } else {
            background.setOrientation(orientationOf(notice.angle));
            background.setColors(colors);
        }
        setBackground(background);
    }

    /**
     * Empty and unparseable entries are skipped; for example ["#FF0000", "bad", ""] yields one
     * colour and so a solid fill. With no usable entry, the built-in two-colour gradient is
     * returned.
     */
    private int[] colorsOf(ApiModels.AppConfig.HomeNotice notice) {
        List<String> raw = notice.colors;
        if (raw != null && !raw.isEmpty()) {
            int[] parsed = new int[raw.size()];
            int count = 0;
            for (String hex : raw) {
                if (TextUtils.isEmpty(hex)) continue;
                try {
                    parsed[count] = Color.parseColor(hex.trim());
                    count++;
                } catch (IllegalArgumentException ignored) {
                }
            }
            if (count == 1) return new int[] {parsed[0]};
            if (count > 1) {
                int[] exact = new int[count];
                System.arraycopy(parsed, 0, exact, 0, count);
                return exact;
            }
        }
        return new int[] {0xFFF76900, 0xFF00145A};
    }

    private GradientDrawable.Orientation orientationOf(int angle) {
        // Brings any int, negatives included, into 0..359; for example -90 becomes 270 and maps to
        // BOTTOM_TOP. The thresholds form sectors around 0, 45, 90 … 270, and every value from 293
        // up maps to BL_TR.
        int a = ((angle % 360) + 360) % 360;
        if (a < 23) return GradientDrawable.Orientation.LEFT_RIGHT;
        if (a < 68) return GradientDrawable.Orientation.TL_BR;
        if (a < 113) return GradientDrawable.Orientation.TOP_BOTTOM;
        if (a < 158) return GradientDrawable.Orientation.TR_BL;
        if (a < 203) return GradientDrawable.Orientation.RIGHT_LEFT;
        if (a < 248) return GradientDrawable.Orientation.BR_TL;
        if (a < 293) return GradientDrawable.Orientation.BOTTOM_TOP;
        return GradientDrawable.Orientation.BL_TR;
    }

    private int parse(String color, int fallback) {
        if (TextUtils.isEmpty(color)) {
            return fallback;
        }
        try {
            return Color.parseColor(color.trim());
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /**
     * Trims and upper-cases with the root locale, so " fade " becomes FADE; empty or unknown names
     * become MARQUEE_LEFT.
     */
    private String normalize(String animation) {
        if (TextUtils.isEmpty(animation)) {
            return "MARQUEE_LEFT";
        }
        String value = animation.trim().toUpperCase(Locale.ROOT);
        switch (value) {
            case "MARQUEE_LEFT":
            case "MARQUEE_RIGHT":
            case "FADE":
            case "SLIDE_UP":
            case "NONE":
                return value;
            default:
                return "MARQUEE_LEFT";
        }
    }

    private void run(String animation, int speedDp) {
        int width = getWidth();
        // With no width yet, nothing starts; onSizeChanged posts run again once the width changes.
        if (width <= 0) return;
        switch (animation) {
            case "MARQUEE_RIGHT":
                marquee(false, width, speedDp);
                break;
            case "FADE":
                center();
                fadeCycle();
                break;
            case "SLIDE_UP":
                center();
                slideCycle();
                break;
            // NONE clears transforms left by an earlier mode before centring.
            case "NONE":
                track.setTranslationX(0f);
                track.setTranslationY(0f);
                track.setAlpha(1f);
                center();
                break;
            default:
                marquee(true, width, speedDp);
                break;
        }
    }

    /**
     * Switches the track to bar width with the label centred in it; onMeasure skips its unbounded
     * pass for this MATCH_PARENT width.
     */
    private void center() {
        hideCopies();
        label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        label.setGravity(Gravity.CENTER);
        LayoutParams trackLp = (LayoutParams) track.getLayoutParams();
        trackLp.width = LayoutParams.MATCH_PARENT;
        trackLp.gravity = Gravity.CENTER_VERTICAL;
        track.setLayoutParams(trackLp);
        track.setTranslationX(0f);
    }

    private void marquee(boolean leftward, int viewWidth, int speedDp) {
        if (viewWidth <= 0) return;

        hideCopies();

        // Returns label and track to wrap-content, so after the requested layout the label's width
        // is its text width.
        label.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        label.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams trackLp = (LayoutParams) track.getLayoutParams();
        trackLp.width = LayoutParams.WRAP_CONTENT;
        trackLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        track.setLayoutParams(trackLp);
        track.setTranslationX(0f);
        track.setTranslationY(0f);
        track.setAlpha(1f);
        requestLayout();

        // Runs after the layout requested above, when the label and bar widths can be read.
        label.post(() -> {
            if (!isAttachedToWindow()) return;
            int textWidth = label.getWidth();
            int hostWidth = getWidth();
            // If either width is still zero, marquee is called again on a later message; the
            // retries stop once the bar is detached or its width reads zero.
            if (textWidth <= 0 || hostWidth <= 0) {
                label.post(() -> {
                    if (isAttachedToWindow()) marquee(leftward, getWidth(), speedDp);
                });
                return;
            }

            // Enough copies so the strip still covers the bar after shifting by one period.
            int gapPx = Math.round(GAP_DP * density);
            int period = textWidth + gapPx;
            // The strip is the label followed by copies, each copy with a gapPx start margin, so
            // items repeat every period. Example at density 2 with a 300 px label: gap 200, period
            // 500, and a 1080 px bar gives ceil(2.16) + 1 = 4 items.
            int copies = (int) Math.ceil(hostWidth / (double) period) + 1;
            buildCopies(copies, gapPx);

            // The duration is the time to move one period at speedDp dp per second, with a minimum
            // of 1200 ms; with the example and speed 55, 500 / 110 * 1000 ≈ 4545 ms.
            long duration = Math.max(1200, (long) (period / (speedDp * density) * 1000f));
            // The earlier scroller is cancelled first, so only one scroller drives the translation
            // at a time.
            stopScroller();
            scroller = ValueAnimator.ofFloat(0f, period);
            scroller.setDuration(duration);
            scroller.setInterpolator(new LinearInterpolator());
            scroller.setRepeatCount(ValueAnimator.INFINITE);
            scroller.setRepeatMode(ValueAnimator.RESTART);
            scroller.addUpdateListener(a -> {
                float progress = (float) a.getAnimatedValue();
                // Leftward runs from 0 to -period and rightward from -period to 0; because the
                // strip repeats every period, each restart lands on an identical picture.
                track.setTranslationX(leftward ? -progress : progress - period);
            });
            scroller.start();
        });
    }

    /**
     * Brings the copy count to copies - 1, since label is the first item, then gives every copy
     * label's text, colour, padding and text size; the size uses COMPLEX_UNIT_PX because
     * getTextSize is already in pixels.
     */
    private void buildCopies(int copies, int gapPx) {
        label.setGravity(Gravity.CENTER_VERTICAL);

        int needed = copies - 1;
        while (scrollCopies.size() < needed) {
            TextView copy = new TextView(getContext());
            copy.setSingleLine(true);
            copy.setEllipsize(null);
            copy.setIncludeFontPadding(false);
            scrollCopies.add(copy);
            track.addView(copy);
        }
        while (scrollCopies.size() > needed) {
            TextView removed = scrollCopies.remove(scrollCopies.size() - 1);
            track.removeView(removed);
        }

        CharSequence text = label.getText();
        int color = label.getCurrentTextColor();
        float size = label.getTextSize();
        for (TextView copy : scrollCopies) {
            copy.setText(text);
            copy.setTextColor(color);
            copy.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            copy.setPadding(label.getPaddingLeft(), label.getPaddingTop(),
                    label.getPaddingRight(), label.getPaddingBottom());
            copy.setGravity(Gravity.CENTER_VERTICAL);
            copy.setSingleLine(true);
            copy.setVisibility(VISIBLE);
            LinearLayout.LayoutParams copyLp = new LinearLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            copyLp.setMarginStart(gapPx);
            copy.setLayoutParams(copyLp);
        }

        LayoutParams trackLp = (LayoutParams) track.getLayoutParams();
        trackLp.width = LayoutParams.WRAP_CONTENT;
        trackLp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        track.setLayoutParams(trackLp);

        track.setAlpha(1f);
        track.setTranslationY(0f);
    }

    private void stopScroller() {
        if (scroller != null) {
            scroller.cancel();
            scroller = null;
        }
    }

    /**
     * Removes every copy from the track and the list; this runs before the centred modes and
     * before each marquee rebuild.
     */
    private void hideCopies() {
        for (TextView copy : scrollCopies) track.removeView(copy);
        scrollCopies.clear();
    }

    /**
     * Fades in, holds, fades out, then repeats. View.animate() returns the same animator, which
     * keeps its start delay and listener between calls, so the GAP_MS delay set before the
     * recursive call becomes the delay of the next fade-in.
     */
    private void fadeCycle() {
        track.setTranslationX(0f);
        track.setTranslationY(0f);
        track.setAlpha(0f);
        track.animate().alpha(1f).setDuration(FADE_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        // Each step checks attachment, so the chain ends after the bar leaves the
                        // window.
                        if (!isAttachedToWindow()) return;
                        track.animate().alpha(0f).setStartDelay(HOLD_MS).setDuration(FADE_MS)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator b) {
                                        if (!isAttachedToWindow()) return;
                                        track.animate().setStartDelay(GAP_MS);
                                        fadeCycle();
                                    }
                                }).start();
                    }
                }).start();
    }

    private void slideCycle() {
        // While the height is still zero, the 30 dp minimum height is used as the slide distance.
        int viewHeight = getHeight();
        if (viewHeight <= 0) {
            viewHeight = Math.round(MIN_HEIGHT_DP * density);
        }
        track.setTranslationX(0f);
        track.setTranslationY(viewHeight);
        track.setAlpha(0f);
        // Slides up from below while fading in, holds for HOLD_MS, slides out above by the current
        // height while fading out, then starts again with no gap; setStartDelay(0) clears the hold
        // delay kept by the shared animator.
        track.animate().translationY(0f).alpha(1f).setStartDelay(0).setDuration(FADE_MS)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator a) {
                        if (!isAttachedToWindow()) return;
                        track.animate().translationY(-getHeight()).alpha(0f).setStartDelay(HOLD_MS)
                                .setDuration(FADE_MS)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator b) {
                                        if (!isAttachedToWindow()) return;
                                        slideCycle();
                                    }
                                }).start();
                    }
                }).start();
    }

    private void stop() {
        stopScroller();
        // The listener is cleared before cancel, because cancelling ends the animation and the
        // fade or slide end callback would otherwise schedule the next round; the start delay is
        // reset because the shared animator keeps it.
        track.animate().setListener(null).cancel();
        track.animate().setStartDelay(0);
        track.setTranslationX(0f);
        track.setTranslationY(0f);
        track.setAlpha(1f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The centred modes keep the bar-wide track from the first pass.
        if (((LayoutParams) track.getLayoutParams()).width == LayoutParams.MATCH_PARENT) return;
        // Re-measure the track with unbounded width so scrolling text is not cut to the bar's width.
        int freeMeasureWidth = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The track keeps the height from the normal pass; only its width is freed.
        int exactMeasureHeight = MeasureSpec.makeMeasureSpec(track.getMeasuredHeight(), MeasureSpec.EXACTLY);
        track.measure(freeMeasureWidth, exactMeasureHeight);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before detaching; onAttachedToWindow restarts the animation from the saved
        // settings.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (appliedText != null && appliedAnimation != null) {
            String animation = appliedAnimation;
            post(() -> run(animation, appliedSpeed));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only width changes restart, because the marquee copy count and period depend on the bar
        // width.
        if (w != oldw && appliedAnimation != null) {
            String animation = appliedAnimation;
            stop();
            post(() -> run(animation, appliedSpeed));
        }
    }
}
