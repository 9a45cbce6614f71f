/*
 * Sets the config's nameMaxLength to 8 on the stub backend, then checks the edit-profile screen. A
 * one-letter name is refused with a toast and the screen stays open. A longer name is cut to eight
 * characters as it is set, shown as 8/8, and saved to the backend in that cut form.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.calbetro.zagolive.activity.Edit_Profile_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.Backend;

/** A name is cut at the config's limit as it is typed, and one under two letters isn't sent. */
@RunWith(RobolectricTestRunner.class)
public class NameLimitTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
        synchronized (backend.state()) {
            // Written under the state lock before any screen loads the config.
            backend.state().section("limits").addProperty("nameMaxLength", 8);
        }
    }

    @Test
    public void nameKeepsWithinTheConfigLimit() {
        Edit_Profile_Activity edit = EditProfileTest.editProfile("omar@mail.example", "Omar");
        EditText input = edit.findViewById(R.id.userProfileNameETId);
        View root = edit.getWindow().getDecorView();
        input.setText("A");
        edit.findViewById(R.id.updateButtonId).performClick();
        assertEquals("Name needs at least 2 characters", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());

        input.setText("Omar Faruque");
        // setText passes through the input's length limit, so a twelve-character entry keeps only
        // its first eight characters, the space included.
        assertEquals("Omar Far", input.getText().toString());
        assertEquals("8/8", ProfileTest.text(root, R.id.nameCounterTVId));
        edit.findViewById(R.id.updateButtonId).performClick();
        // The screen finishing is the sign that the update was accepted.
        waitFor(edit::isFinishing);
        assertEquals("Omar Far", backend.state().userByEmail("omar@mail.example").name);
    }
}
