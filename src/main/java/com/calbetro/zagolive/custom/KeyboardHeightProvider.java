/*
 * Reports the on-screen keyboard's state by comparing the window's visible frame with the root
 * view's height on each global layout pass. setKeyboardListener stores the callback and registers
 * the layout listener, onLayout measures and notifies only when the measured height changes, and
 * release unregisters the same listener instance.
 */
package com.calbetro.zagolive.custom;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * KeyboardHeightProvider
 *
 * Detects keyboard open/close and reports its height in pixels + dp.
 * Uses ViewTreeObserver to watch layout changes of the content view.
 *
 * Usage:
 * KeyboardHeightProvider kb = new KeyboardHeightProvider(this);
 * kb.setKeyboardListener((isOpen, heightPx) -> { ... });
 * kb.release(); // stop listening
 */
public class KeyboardHeightProvider {

    private static final String TAG = "KEYBOARD_HEIGHT";

    public interface KeyboardListener {
        void onKeyboardStateChanged(boolean isOpen, int heightPx);
    }

    private final View rootView;
    private KeyboardListener listener;
    private int lastHeight = 0;

    /**
     * Kept in a field so release removes the exact instance that was added; a new method reference
     * would not match it.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::onLayout;

    public KeyboardHeightProvider(Activity activity) {
        this.rootView = activity.findViewById(android.R.id.content);
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void onLayout() {
        Rect r = new Rect();
        rootView.getWindowVisibleDisplayFrame(r);

        int screenHeight = rootView.getRootView().getHeight();
        int keyboardHeight = screenHeight - r.bottom;
        float density = rootView.getContext().getResources().getDisplayMetrics().density;
        float keyboardDp = keyboardHeight / density;

        // ── Always log visible frame ──
        Log.d(TAG, "─────────────────────────────");
        Log.d(TAG, "Screen height  : " + screenHeight + " px");
        Log.d(TAG, "Visible bottom : " + r.bottom + " px");
        Log.d(TAG, "Keyboard height: " + keyboardHeight + " px  →  " + String.format("%.1f", keyboardDp) + " dp");

        // Only heights above 15% of the root height count as open, which filters out small insets;
        // for a 2400 px root the threshold is 360 px, so 900 px reads as open and 120 px as
        // closed.
        boolean isOpen = keyboardHeight > (screenHeight * 0.15f);
        Log.d(TAG, "Keyboard open  : " + isOpen);
        Log.d(TAG, "─────────────────────────────");

        // Compares the raw height rather than the open flag, so a change inside the closed range
        // (say 0 to 120 px) still fires a callback reporting closed; lastHeight starts at 0, so a
        // first measurement of 0 fires nothing.
        if (keyboardHeight != lastHeight) {
            lastHeight = keyboardHeight;
            if (listener != null) {
                // When closed, the reported height is forced to 0 even if the measured value is
                // positive.
                listener.onKeyboardStateChanged(isOpen, isOpen ? keyboardHeight : 0);
            }
        }
    }

    public void release() {
        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
    }
}
