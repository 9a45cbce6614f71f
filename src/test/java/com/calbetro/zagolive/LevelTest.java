/*
 * Opens the level screen for two users and reads what it shows once the backend's level data has
 * loaded. A host sees a named tier, its number, the total received, the next tier and a four-row
 * table. The host can also open a privilege dialog and gets a Go live action. A new user sees
 * level 0 with a top-up table, and their action leads to the reseller recharge screen.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbetro.zagolive.activity.Go_Live_Activity;
import com.calbetro.zagolive.activity.My_Level_Activity;
import com.calbetro.zagolive.activity.Recharge_from_Reseller_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 156: my level by the level source of my role: a host climbs by gifts received (its tiers,
 * privilege pages, Go live); a new user by top-ups or gifts sent, starting at level 0.
 */
@RunWith(RobolectricTestRunner.class)
public class LevelTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    /**
     * Reads a view's text by id; the cast fails if the view is not a TextView.
     */
    private static String text(My_Level_Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aHostsLevelFollowsGiftsReceived() {
        My_Level_Activity.open(TasksTest.signIn("rafi@mail.example", "Rafi Host"));
        My_Level_Activity level = follow(My_Level_Activity.class);
        // The screen fills in after its data arrives, so the test waits on the tier name before
        // reading the other texts.
        waitFor(() -> text(level, R.id.myLevelCurrentId).equals("Star"));
        assertEquals("2", text(level, R.id.myLevelNumberId));
        assertEquals("62,000", text(level, R.id.myLevelTotalId));
        assertEquals("Super Star", text(level, R.id.myLevelNextId));
        // The hint is the gap to the next tier: the total of 62,000 shown above plus 188,000
        // reaches 250,000.
        assertEquals("Receive 188,000 more to level up", text(level, R.id.myLevelHintId));
        assertEquals("Received", text(level, R.id.myLevelTableHeaderId));
        assertEquals(4, ((ViewGroup) level.findViewById(R.id.myLevelTableId)).getChildCount());

        level.findViewById(R.id.myLevelPriv1Id).performClick();
        Dialog privileges = ShadowDialog.getLatestDialog();
        assertTrue(privileges.isShowing());

        // Empties the queue of started intents, so the next nextStarted() returns only what the
        // action tap starts.
        while (nextStarted() != null) { }
        assertEquals("Go live", text(level, R.id.myLevelActionTextId));
        level.findViewById(R.id.myLevelActionId).performClick();
        assertEquals(Go_Live_Activity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aNewUserStartsAtLevelZero() {
        My_Level_Activity.open(TasksTest.signIn("neve@mail.example", "Neve"));
        My_Level_Activity level = follow(My_Level_Activity.class);
        waitFor(() -> text(level, R.id.myLevelNextId).equals("Bronze"));
        assertEquals("Lv 0", text(level, R.id.myLevelCurrentId));
        // Starting from nothing, the first tier is 1,000 away, which is why the progress reads 0%.
        assertEquals("1,000 more to level up", text(level, R.id.myLevelHintId));
        assertEquals("Top-up or spent", text(level, R.id.myLevelTableHeaderId));
        assertEquals("0%", text(level, R.id.myLevelPercentId));
        // Empties the queue again so the assertion below sees only the intent started by the
        // action tap.
        while (nextStarted() != null) { }
        level.findViewById(R.id.myLevelActionId).performClick();
        assertEquals(Recharge_from_Reseller_Activity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
