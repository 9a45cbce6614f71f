package com.calbetro.zagolive.room;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.calbetro.zagolive.R;

import java.lang.ref.WeakReference;

/**
 * একটা সময়ে কোন রুম খোলা আছে তার হিসাব — কোন activity রুমটা ধরে আছে, রুমের id
 * আর তার নাম। অন্য রুম খুলতে গেলে এই তথ্য দিয়ে সতর্ক করা হয়; একই রুমে আবার ঢোকা
 * আটকায় না।
 */
public final class RoomPresence {

    /**
     * Held weakly so a finished activity is not kept alive by this static state.
     */
    private static WeakReference<Activity> holder;
    private static String roomId;
    /** যে রুম খোলা আছে তার নাম — সতর্কবার্তায় দেখানো হয়। */
    private static String label;

    private RoomPresence() {}

    public static void enter(Activity a, String id) {
        // Overwrites any previous holder without checking it, and resets the name.
        holder = new WeakReference<>(a);
        roomId = id;
        label = null;
    }

    /** enter()-এর পর রুমের নাম জানা গেলে বসানো হয় — শুধু যে activity রুম ধরে আছে সে পারে। */
    public static void name(Activity a, String id, String name) {
        // Calls from any other activity are ignored. The id may also change here.
        if (!isHeldBy(a)) return;
        roomId = id;
        label = name;
    }

    public static void leave(Activity a) {
        // Only the holding activity can clear the state.
        if (!isHeldBy(a)) return;
        holder = null;
        roomId = null;
        label = null;
    }

    /**
     * অন্য কোনো রুম খোলা থাকলে তার নাম (না থাকলে সাধারণ লেখা) ফেরত দেয়;
     * null মানে কোনো বাধা নেই — কোনো রুম খোলা নেই বা চাওয়া রুমটাই খোলা।
     */
    public static String blockedBy(String roomIdWanted) {
        Activity a = alive();
        // A stale holder clears all state here and counts as no room open.
        if (a == null) return null;
        // Reopening the same room is never blocked. A null wanted id is blocked whenever a room is
        // open.
        if (roomIdWanted != null && roomIdWanted.equals(roomId)) return null;
        // An empty name falls back to the generic text.
        return label != null && !label.isEmpty() ? label : a.getString(R.string.room_busy_unnamed);
    }

    /** ব্যস্ত থাকলে Toast দেখিয়ে true ফেরত দেয়। */
    public static boolean warnIfBusy(Context ctx, String roomIdWanted) {
        String by = blockedBy(roomIdWanted);
        if (by == null) return false;
        Toast.makeText(ctx, ctx.getString(R.string.room_already_in, by), Toast.LENGTH_LONG).show();
        return true;
    }

    private static Activity alive() {
        Activity a = holder != null ? holder.get() : null;
        // Finishing or destroyed counts as gone, so the state is cleared lazily on the next query.
        if (a == null || a.isFinishing() || a.isDestroyed()) {
            holder = null;
            roomId = null;
            label = null;
            return null;
        }
        return a;
    }

    private static boolean isHeldBy(Activity a) {
        // Compares by identity, not equals.
        return holder != null && holder.get() == a;
    }
}
