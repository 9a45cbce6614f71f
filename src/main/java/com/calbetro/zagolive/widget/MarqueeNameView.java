package com.calbetro.zagolive.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import com.calbetro.zagolive.R;

/**
 * A single-line name that renders statically; once it overflows its measured
 * track it doubles itself and scrolls like a news ticker.
 *
 * <p>When the name is longer than {@code app:nameMaxChars} (default 8) and the
 * width is not exact, the view's width is capped at the width of the first
 * {@code nameMaxChars} characters.
 */
public class MarqueeNameView extends AppCompatTextView {

    private static final String SEPARATOR = " ";
    private static final float SPEED_DP = 22f;     // dp per second
    private static final int DEFAULT_MAX_CHARS = 8;

    private int maxChars = DEFAULT_MAX_CHARS;

    private String fullName;
    private boolean scrolling;
    /**
     * fullName, maxChars and the other fields are not set up until the super constructor returns.
     */
    private boolean ready;             // false while invoked from TextView's constructor
    private ValueAnimator scroller;

    public MarqueeNameView(Context context) {
        this(context, null);
    }

    public MarqueeNameView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MarqueeNameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.MarqueeNameView);
            try {
                maxChars = ta.getInt(R.styleable.MarqueeNameView_nameMaxChars, DEFAULT_MAX_CHARS);
            } finally {
                ta.recycle();
            }
        }
        if (maxChars < 1) maxChars = DEFAULT_MAX_CHARS;   // guard against 0/negative
        setSingleLine(true);
        setEllipsize(null);
        setHorizontallyScrolling(true);
        ready = true;
        // Apply any text the parent constructor already passed.
        apply(getText());
    }

    /** Every name change is re-evaluated against the track. */
    @Override
    public void setText(CharSequence text, BufferType type) {
        // Text set during the super constructor passes straight through; the constructor's later
        // apply call picks it up.
        if (!ready) { super.setText(text, type); return; }
        apply(text);
    }

    private void apply(CharSequence text) {
        String name = text == null ? "" : text.toString();
        // Identical names are ignored, so the scroll is not reset by redundant setText calls.
        if (name.equals(fullName)) return;
        fullName = name;
        stop();
        scrollTo(0, 0);
        scrolling = false;
        setRaw(name);
        requestLayout();
    }

    private void setRaw(String value) {
        // Goes to super directly, so the doubled display text never becomes fullName.
        super.setText(value, BufferType.NORMAL);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        checkOverflow();
    }

    private void checkOverflow() {
        String name = fullName;
        if (name == null || name.isEmpty()) return;
        int trackW = getWidth() - getPaddingLeft() - getPaddingRight();
        if (trackW <= 0) return;   // not laid out yet; onLayout fires again
        // Overflow is judged on the full name.
        boolean overflow = getPaint().measureText(name) > trackW;
        // State is unchanged. Only restart a scroller that was stopped, for example by detaching.
        if (overflow == scrolling) {
            if (overflow && scroller == null && isAttachedToWindow()) start();
            return;
        }
        scrolling = overflow;
        // Swap the text after the current layout pass.
        boolean doubled = overflow;
        // Changing text and requesting layout from inside onLayout is deferred to a post.
        post(() -> {
            // The captured name guards against a stale post running after a newer name arrived.
            if (!name.equals(fullName)) return;   // the name changed meanwhile
            setRaw(doubled ? name + SEPARATOR + name : name);
            requestLayout();
            if (doubled && isAttachedToWindow()) start();
            else stop();
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Unless the width is exact, cap it at the width of the first maxChars
        // characters plus padding.
        String name = fullName;
        // Example: with maxChars 8, a 12-character name is capped at the measured width of its
        // first 8 characters.
        if (name == null || name.length() <= maxChars) return;
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) return;
        int wanted = (int) Math.ceil(getPaint().measureText(name.substring(0, maxChars)))
                + getPaddingLeft() + getPaddingRight();
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
            wanted = Math.min(wanted, MeasureSpec.getSize(widthMeasureSpec));
        }
        setMeasuredDimension(wanted, getMeasuredHeight());
    }

    private void start() {
        String name = fullName;
        if (name == null || !scrolling) return;
        // Scrolling by one name plus the separator brings the second copy to where the first
        // began, so the restart is seamless.
        float cycle = getPaint().measureText(name + SEPARATOR);
        if (cycle <= 0f) return;
        float density = getResources().getDisplayMetrics().density;
        // Example: a cycle of 200 px at density 2 gives 200 / 44 = 4.5 s. Durations never go below
        // 1.5 s.
        long duration = Math.max(1_500, (long) (cycle / (SPEED_DP * density) * 1000f));
        stop();
        ValueAnimator a = ValueAnimator.ofFloat(0f, cycle);
        a.setDuration(duration);
        a.setInterpolator(new LinearInterpolator());
        a.setRepeatCount(ValueAnimator.INFINITE);
        a.setRepeatMode(ValueAnimator.RESTART);
        a.addUpdateListener(u -> scrollTo((int) (float) u.getAnimatedValue(), 0));
        scroller = a;
        a.start();
    }

    private void stop() {
        if (scroller != null) {
            scroller.cancel();
            scroller = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // start() does nothing unless the name is currently marked as scrolling.
        start();    // resume scrolling when reattached
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        // Resets the offset so a reattached view does not show a partial scroll.
        scrollTo(0, 0);
        super.onDetachedFromWindow();
    }
}
