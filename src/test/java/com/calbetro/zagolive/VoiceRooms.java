package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;
import stubs.sdk.Channels;

/** Driving the voice room in tests: signing in, entering, seats, sheets and the backend's rooms. */
final class VoiceRooms {

    private VoiceRooms() {}

    static MainActivity signIn(String email, String name) {
        SignInTest.pickGoogleAccount(launch(), email, name);
        return follow(MainActivity.class);
    }

    static Voice_room_Activity open(Activity from, String roomId) {
        Voice_room_Activity.open(from, roomId);
        return entered();
    }

    /** The room screen the app started, once its seats and details show. */
    static Voice_room_Activity entered() {
        Voice_room_Activity a = follow(Voice_room_Activity.class);
        until(() -> seats(a).getChildCount() > 0 && text(a, R.id.roomNameId).length() > 0);
        return a;
    }

    static VoiceArea.Room room(Backend b, String id) {
        synchronized (b.state()) {
            return b.state().voice.room(id);
        }
    }

    /** Runs the main looper with its clock moving (polls, heartbeats) until the condition holds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Once the room's chat is up: the own join line shows. */
    static void chatReady(Voice_room_Activity a) {
        until(() -> ((RecyclerView) a.findViewById(R.id.chatListId)).getChildCount() > 0);
    }

    static RecyclerView seats(Voice_room_Activity a) { return a.findViewById(R.id.micSeatRecyclerId); }

    /** The label under a seat: its user's name, its number, or "Locked". */
    static String seat(Voice_room_Activity a, int index) {
        return ((TextView) seats(a).getChildAt(index).findViewById(R.id.mic_user_name)).getText().toString();
    }

    static void tapSeat(Voice_room_Activity a, int index) {
        seats(a).getChildAt(index).performClick();
        idle();
    }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** Taps the row, tile or button showing that text in the latest dialog (or sheet). */
    static void tap(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        tap(d.getWindow().getDecorView(), label);
    }

    /** Waits for a dialog showing that text, then taps it. */
    static void tapWhenShown(String label) {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d.getWindow().getDecorView(), label) != null;
        });
        tap(label);
    }

    /** Taps the nearest clickable view holding that text. */
    static void tap(View root, String label) {
        View v = find(root, label);
        assertNotNull("no " + label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The list's row that shows that text. */
    static View row(RecyclerView list, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (find(list.getChildAt(i), label) != null) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + label);
    }

    /** Whether some text on screen under the view holds that part. */
    static boolean shows(View v, String part) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), part)) return true;
        }
        return false;
    }

    static View find(View v, String label) {
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), label);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /** Opens the tools grid and taps a tool. */
    static void tool(Voice_room_Activity a, String label) {
        a.findViewById(R.id.toolsBtnId).performClick();
        idle();
        tapWhenShown(label);
    }

    static List<String> members(String channel) {
        return Channels.members(channel).stream().map(Channels.Member::id).collect(Collectors.toList());
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

}
