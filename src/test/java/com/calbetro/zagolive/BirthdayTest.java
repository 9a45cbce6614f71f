/*
 * Signs in a seeded user who has no birthday, taps the age row, picks a date in the edit-profile
 * picker, then checks the screen and the backend record.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Job 31: with no birthday the me tab's age reads "?", and tapping it fills the birthday in. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void missingBirthdayIsFilledIn() {
        View me = ProfileTest.signedInProfile("mina@mail.example", "Mina Viewer");
        assertEquals("?", ProfileTest.text(me, R.id.ageTV));
        ((View) me.findViewById(R.id.ageTV).getParent()).performClick();
        EditProfileTest.pickDate(2001, 3, 9);
        // Waiting for the label to stop reading "?", rather than for a number, keeps the test
        // independent of today's date.
        waitFor(() -> !"?".equals(ProfileTest.text(me, R.id.ageTV)));
        assertFalse(((View) me.findViewById(R.id.ageTV).getParent()).isClickable());
        // Month 3 and day 9 come back zero-padded in the user's stored extras.
        assertEquals("2001-03-09", backend.state().social.extras.get("u1004").dateOfBirth);
    }
}
