package com.calbetro.zagolive.room;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Hides the chat box on a horizontal swipe to the right and shows it again on
 * a swipe to the left. When shown again, a RecyclerView chat box scrolls to
 * its latest item.
 */
public class ChatSwipe {

    private static final float SLIDE_DP = 40f;   // sideways offset while hidden
    private static final long ANIM_MS = 220;
    /** Minimum horizontal travel for a swipe (at least twice the touch slop). */
    private static final float SWIPE_DP = 56f;
    /** Horizontal travel must exceed vertical travel by this factor. */
    private static final float DOMINANCE = 1.6f;

    private final View chatBox;
    private final float swipePx;
    private final float slidePx;

    private boolean hidden;
    private float downX, downY;
    private boolean armed, blocked;

    /** Views where a touch must not start a swipe. */
    private final List<View> ignoreZones = new ArrayList<>();
    private final Rect zone = new Rect();

    public ChatSwipe(View chatBox) {
        this.chatBox = chatBox;
        float density = chatBox.getResources().getDisplayMetrics().density;
        // The threshold is the larger of 56 dp and twice the touch slop; at density 3 that is 168
        // px unless the slop is larger.
        swipePx = Math.max(SWIPE_DP * density,
                ViewConfiguration.get(chatBox.getContext()).getScaledTouchSlop() * 2f);
        slidePx = SLIDE_DP * density;
    }

    /** Register a view whose touches must not start the chat swipe. */
    public void addIgnoreZone(View view) {
        if (view != null) ignoreZones.add(view);
    }

    private boolean inIgnoreZone(float x, float y) {
        for (int i = 0; i < ignoreZones.size(); i++) {
            View v = ignoreZones.get(i);
            // Zones that are not visible, or have no part on screen, are skipped.
            if (v.getVisibility() != View.VISIBLE || !v.getGlobalVisibleRect(zone)) continue;
            if (zone.contains((int) x, (int) y)) return true;
        }
        return false;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Feed touch events with raw coordinates; nothing is consumed. */
    public void onTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                armed = true;
                // The block is decided on the down event only and holds until up or cancel.
                blocked = inIgnoreZone(downX, downY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (!armed || blocked) break;
                float dx = ev.getRawX() - downX;
                float dy = ev.getRawY() - downY;
                // Below the threshold the gesture stays armed, so a later move can still trigger.
                if (Math.abs(dx) < swipePx) break;
                // Example: dx 200 against dy 130 needs more than 208, so the gesture is disarmed
                // for the rest of the touch.
                if (Math.abs(dx) < DOMINANCE * Math.abs(dy)) {
                    armed = false; // mostly vertical — not a swipe
                    break;
                }
                // Disarming here allows at most one hide or show per gesture.
                armed = false;
                // A right swipe hides and a left swipe shows; either does nothing if the box is
                // already in that state.
                if (dx > 0) hide(); else show();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                armed = false;
                blocked = false;
                break;
        }
    }

    public void hide() {
        if (hidden) return;
        hidden = true;
        // A canceled animation does not run its end action, so a pending hide cannot set the box
        // invisible after a show.
        chatBox.animate().cancel();
        chatBox.animate().translationX(slidePx).alpha(0f).setDuration(ANIM_MS)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> chatBox.setVisibility(View.INVISIBLE))
                .start();
    }

    public void show() {
        if (!hidden) return;
        hidden = false;
        chatBox.animate().cancel();
        chatBox.setVisibility(View.VISIBLE);
        // The slide starts from the hidden offset; alpha animates from its current value.
        chatBox.setTranslationX(slidePx);
        chatBox.animate().translationX(0f).alpha(1f).setDuration(ANIM_MS)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        // Scrolls at once, while the slide-in is still running.
        scrollToLatest();
    }

    /** Sets the chat box's visibility while keeping the swipe-hidden state. */
    public void applyVisibility(boolean want) {
        if (!want) {
            // GONE leaves hidden untouched, so a later call with true restores the swipe state.
            chatBox.animate().cancel();
            chatBox.setVisibility(View.GONE);
            return;
        }
        if (hidden) {
            // This matches the state that hide() leaves once its animation ends.
            chatBox.setVisibility(View.INVISIBLE);
            chatBox.setAlpha(0f);
            chatBox.setTranslationX(slidePx);
        } else {
            chatBox.setVisibility(View.VISIBLE);
            chatBox.setAlpha(1f);
            chatBox.setTranslationX(0f);
        }
    }

    private void scrollToLatest() {
        if (!(chatBox instanceof RecyclerView)) return;
        RecyclerView list = (RecyclerView) chatBox;
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // An empty list or a missing adapter means there is nothing to scroll to.
        if (adapter == null || adapter.getItemCount() == 0) return;
        list.scrollToPosition(adapter.getItemCount() - 1);
    }
}
