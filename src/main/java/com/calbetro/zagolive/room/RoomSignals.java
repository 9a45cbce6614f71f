package com.calbetro.zagolive.room;

import android.os.Handler;
import android.os.Looper;

/**
 * Tiny in-process signal bus for room lifecycle events.
 *
 * <p>A posted {@link #postEnded} is delivered only to the listener registered
 * at dispatch time, on the main thread.
 */
public final class RoomSignals {

    /** Invoked on the main thread. */
    public interface Listener {
        void onRoomEnded(String roomId, String reason);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Only one listener is held at a time. A register call silently replaces the previous one.
     */
    private static Listener current;

    private RoomSignals() {}

    /** Register the active session. Pair with {@link #unregister} on teardown. */
    public static void register(Listener l) {
        current = l;
    }

    /** Remove {@code l} only if it is still the registered listener. */
    public static void unregister(Listener l) {
        // The identity check keeps the late teardown of an old session from clearing a newer
        // session's registration.
        if (current == l) current = null;
    }

    /** Post a room-ended signal onto the main thread if a listener is registered. */
    public static void postEnded(String roomId, String reason) {
        MAIN.post(() -> {
            Listener l = current;
            if (l != null) l.onRoomEnded(roomId, reason);
        });
    }
}
