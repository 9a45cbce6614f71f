package com.calbetro.zagolive.call;

import android.os.Handler;
import android.os.Looper;

/**
 * In-process delivery of call-lifecycle events to the registered call screen.
 */
public final class CallSignals {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Only one screen listens at a time; register replaces the previous one.
     */
    private static Listener current;

    private CallSignals() {}

    public interface Listener {
        void onCallSignal(String type, String callId);
    }

    public static void register(Listener l)   { current = l; }
    /**
     * Clears only if l is still current, so a late unregister from an old screen keeps the newer
     * one.
     */
    public static void unregister(Listener l) { if (current == l) current = null; }

    /** Post a signal onto the main thread for the registered screen. */
    public static void post(String type, String callId) {
        // The listener is read once here and is still called even if it unregisters before the
        // post runs.
        final Listener l = current;
        if (l == null) return;
        MAIN.post(() -> l.onCallSignal(type, callId));
    }
}
