/*
 * Locks room v1001 directly in the backend state with password 2468, then opens it as a listener.
 * A wrong code must raise a toast and keep u1004 out of the room's online set, while the right
 * code lets them in.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.widget.EditText;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** The room lock's rule: a locked room lets a listener in with its password only. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomLockedEntryTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void aLockedRoomAsksForItsPassword() {
        VoiceArea.Room r = room(backend, "v1001");
        // Both fields change inside one hold of the state's monitor, so code that synchronizes on
        // it sees them together.
        synchronized (backend.state()) {
            r.password = "2468";
            r.locked = true;
        }
        Voice_room_Activity.open(signIn("mina@mail.example", "Mina Viewer"), "v1001");
        follow(Voice_room_Activity.class);
        enter("1111");
        until(() -> "Wrong room password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(r.online.contains("u1004"));
        enter("2468");
        until(() -> r.online.contains("u1004"));
    }

    /**
     * Waits until the newest dialog is showing and has the password field, types the code into it
     * and taps Confirm. It is used for the wrong code and then the right one.
     */
    static void enter(String code) {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.lockPasswordId) != null);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.lockPasswordId)).setText(code);
        tap("Confirm");
    }
}
