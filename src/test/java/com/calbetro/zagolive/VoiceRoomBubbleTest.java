/*
 * Opens v1001 as u1003 and minimizes it. The room must stay joined on the backend while a bubble
 * shows on the main screen. A synthetic tap on the bubble's frame must start the room activity
 * again for the same room id with REORDER_TO_FRONT. Tapping the bubble's close control must finish
 * the room activity and remove u1003 from the backend's online set.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Job 115: minimized, the room goes on in a floating bubble over the app; a tap brings it back, closing it leaves. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomBubbleTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theBubbleKeepsTheRoomGoingAndBringsItBack() {
        MainActivity main = signIn("karim@mail.example", "Karim Seller");
        Voice_room_Activity room = open(main, "v1001");
        room.findViewById(R.id.minimizeBtnId).performClick();
        MainActivity home = follow(MainActivity.class);
        View bubble = home.findViewById(R.id.roomIcon);
        assertNotNull(bubble);
        // Minimizing only hides the room: the user is still counted online on the backend.
        assertTrue(room(backend, "v1001").online.contains("u1003"));

        // A tap brings the same room back to the front.
        View frame = (View) bubble.getParent();
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Intent back = nextStarted();
        assertEquals(Voice_room_Activity.class.getName(), back.getComponent().getClassName());
        assertEquals("v1001", back.getStringExtra(Voice_room_Activity.ROOM_ID));
        // REORDER_TO_FRONT brings the existing room activity forward instead of stacking a new
        // one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // Closing the bubble leaves the room.
        frame.findViewById(R.id.closeMinimize).performClick();
        // The activity finishes right away, but leaving on the backend completes later, hence the
        // until() below.
        assertTrue(room.isFinishing());
        until(() -> !room(backend, "v1001").online.contains("u1003"));
    }
}
