/*
 * Runs a poll loop on the view's message queue. start posts the poller, and each poll asks the
 * RoomRepository for gift events after the stored cursor. Events from other rooms are turned into
 * text lines, and the poller is posted again five seconds later on both success and error. Lines
 * go into a bounded deque, and showNext takes one at a time and slides the gold text pill with a
 * linear ValueAnimator, moving on to the next line when the slide ends. The running flag is shared
 * by every callback, and stop clears it, so network results and animation ends that arrive late do
 * nothing.
 */
package com.calbetro.zagolive.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.RoomRepository;
import com.calbetro.zagolive.utils.Numbers;

import java.util.ArrayDeque;

/**
 * The gift feed shown in a live room. Polls the gift-ticker feed every 5 seconds
 * and slides each gift line from right to left at the configured speed, one at
 * a time from a queue capped at six.
 *
 * <p>It hides itself until the first line arrives.
 */
public class GiftTickerView extends FrameLayout {

    /**
     * This is the gap between a response and the next request, not a fixed rate, because schedule
     * runs only after a result or an error.
     */
    private static final long POLL_MS = 5_000;
    /**
     * When the deque is full, enqueue drops the oldest waiting line, so the newest six remain.
     */
    private static final int MAX_QUEUE = 6;

    private final TextView pill;
    /**
     * Speed in dp per second; the constructor replaces 110 with the configured speed, floored at
     * 30.
     */
    private float speedDp = 110;

    private RoomRepository rooms;
    private String myRoomId;
    /**
     * Position returned by the last successful response and sent with the next request; it is null
     * on the first poll.
     */
    private String cursor;
    /**
     * animating stays true from the moment showNext picks a line until it finds the queue empty,
     * so enqueue starts a slide only when none is running.
     */
    private boolean running, animating;
    private final ArrayDeque<String> queue = new ArrayDeque<>();
    private ValueAnimator slider;

    private final Runnable poller = new Runnable() {
        @Override public void run() { poll(); }
    };

    public GiftTickerView(Context context) { this(context, null); }

    public GiftTickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pill = new TextView(context);
        // A single line with no ellipsis keeps the pill as wide as its full text, and the slide
        // distance depends on that width.
        pill.setSingleLine(true);
        pill.setEllipsize(null);
        pill.setTypeface(Typeface.DEFAULT_BOLD);
        pill.setTextColor(0xFFFFD400);              // gold
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        float d = getResources().getDisplayMetrics().density;
        pill.setPadding((int) (12 * d), (int) (6 * d), (int) (12 * d), (int) (6 * d));
        setBackgroundResource(R.drawable.gift_ticker_bg);
        setVisibility(INVISIBLE);

        ApiModels.AppConfig.GiftTicker cfg = AppConfigManager.get(context).giftTicker();
        // Config values override the defaults set above; a speed under 30 dp/s or a text size
        // under 8 sp is raised to that floor.
        speedDp = Math.max(30, cfg.speed);
        pill.setTextSize(TypedValue.COMPLEX_UNIT_SP, Math.max(8, cfg.textSize));

        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
        pill.setLayoutParams(lp);
        pill.setVisibility(INVISIBLE);
        addView(pill);

        setClipChildren(false);     // the pill translates past the edges
        setClipToPadding(false);
    }

    /** Begin polling. Safe to call more than once. */
    public void start(RoomRepository repository, String roomId) {
        this.rooms = repository;
        this.myRoomId = roomId;
        // Repeated calls still update the repository and room id, but only the first starts the
        // loop, so there is only one chain of posted pollers.
        if (running) return;
        running = true;
        removeCallbacks(poller);
        post(poller);
    }

    public void stop() {
        // Cleared first so that the onAnimationEnd fired by the cancel below returns early instead
        // of calling showNext.
        running = false;
        removeCallbacks(poller);
        if (slider != null) { slider.cancel(); slider = null; }
        animating = false;
        // Pending lines are dropped, but the cursor is kept, so a later start continues after the
        // events already fetched.
        queue.clear();
        pill.setVisibility(INVISIBLE);
        setVisibility(INVISIBLE);
    }

    private void poll() {
        if (!running || rooms == null) return;
        rooms.giftTicker(cursor, new RoomRepository.Result<RoomModels.GiftTickerResponse>() {
            @Override public void onSuccess(RoomModels.GiftTickerResponse data) {
                // A response that arrives after stop is ignored and nothing is rescheduled, which
                // ends the loop.
                if (!running) return;
                cursor = data.cursor;
                if (data.events != null) {
                    for (RoomModels.GiftTickerResponse.Event e : data.events) {
                        if (myRoomId != null && myRoomId.equals(e.roomId)) continue;   // skip gifts in the current room
                        enqueue(line(e));
                    }
                }
                schedule();
            }
            // Errors are not shown; the same cursor is retried after the usual delay.
            @Override public void onError(String message) { schedule(); }
        });
    }

    private void schedule() {
        if (!running) return;
        removeCallbacks(poller);
        postDelayed(poller, POLL_MS);
    }

    private static String line(RoomModels.GiftTickerResponse.Event e) {
        long diamonds;
        // A missing or non-numeric count prints as 0; parsing also trims the text before grouping,
        // so " 1500 " reaches Numbers.grouped as "1500".
        try { diamonds = Long.parseLong(e.diamonds != null ? e.diamonds.trim() : "0"); }
        catch (NumberFormatException ex) { diamonds = 0; }
        return (e.sender != null ? e.sender : "Someone")
                + " sends " + Numbers.grouped(String.valueOf(diamonds)) + " diamonds to "
                + (e.receiver != null ? e.receiver : "someone");
    }

    private void enqueue(String text) {
        if (queue.size() >= MAX_QUEUE) queue.pollFirst();
        queue.addLast(text);
        if (!animating) showNext();
    }

    private void showNext() {
        String text = queue.pollFirst();
        // An empty queue ends the chain and hides the whole view until the next enqueue.
        if (text == null) {
            animating = false;
            pill.setVisibility(INVISIBLE);
            setVisibility(INVISIBLE);
            return;
        }
        animating = true;
        pill.setText(text);
        setVisibility(VISIBLE);
        pill.setVisibility(VISIBLE);
        // Posted so that the pill's width reflects the new text after layout.
        pill.post(() -> {
            if (!running) return;
            int w = getWidth(), pw = pill.getWidth();
            // Without a size the line is dropped and animating is reset, so the next enqueue calls
            // showNext again.
            if (w <= 0 || pw <= 0) { animating = false; return; }
            float d = getResources().getDisplayMetrics().density;
            // Example: view 300 px, pill 200 px, density 2, speed 110 gives 500 / 220 * 1000 ≈
            // 2272 ms, which is raised to the 2500 ms floor.
            long targetMs = Math.max(2_500, (long) ((w + pw) / (speedDp * d) * 1000f));
            if (slider != null) slider.cancel();
            // The pill sits at the start, so it moves from just past the right edge (w) to fully
            // past the left edge (-pw).
            ValueAnimator a = ValueAnimator.ofFloat(w, -pw);
            a.setDuration(targetMs);
            a.setInterpolator(new LinearInterpolator());
            a.addUpdateListener(u -> pill.setTranslationX((float) u.getAnimatedValue()));
            a.addListener(new AnimatorListenerAdapter() {
                @Override public void onAnimationEnd(Animator x) {
                    if (!running) return;
                    showNext();
                }
            });
            slider = a;
            a.start();
        });
    }

    /**
     * Detaching stops polling and the animation, so no posted poller or animator outlives the
     * window.
     */
    @Override protected void onDetachedFromWindow() { stop(); super.onDetachedFromWindow(); }
}
