/*
 * From a signed-in profile, opens My Agency through the star total and My Data through its row. It
 * checks the text built from the stub backend's records: one host card naming the agency, and the
 * follower, following, friend and visitor counts.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;

import com.calbetro.zagolive.activity.My_Agency_Activity;
import com.calbetro.zagolive.activity.My_Data_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 49: my agency from the star box; job 50: my data. */
@RunWith(RobolectricTestRunner.class)
public class MyScreensTest {

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @Test
    public void myAgencyAndMyData() {
        View me = ProfileTest.signedInProfile("rafi@mail.example", "Rafi Host");
        me.findViewById(R.id.totalStarId).performClick();
        My_Agency_Activity agency = follow(My_Agency_Activity.class);
        LinearLayout cards = agency.findViewById(R.id.myAgencyCardsId);
        // Cards are added once the agency data arrives, so the test waits for exactly one before
        // reading it.
        waitFor(() -> cards.getChildCount() == 1);
        assertEquals("You are a Video live host", ProfileTest.text(cards, R.id.myHostTypeTVId));
        assertEquals("Agency: Nadia Agency (ID 1002)", ProfileTest.text(cards, R.id.myHostAgencyTVId));

        me.findViewById(R.id.myDataId).performClick();
        My_Data_Activity data = follow(My_Data_Activity.class);
        View root = data.getWindow().getDecorView();
        // Only the followers count is waited for; the other three are read straight after, so they
        // must be filled in with it.
        waitFor(() -> "3".equals(ProfileTest.text(root, R.id.myDataFollowersId)));
        assertEquals("1", ProfileTest.text(root, R.id.myDataFollowingId));
        assertEquals("1", ProfileTest.text(root, R.id.myDataFriendsId));
        assertEquals("2", ProfileTest.text(root, R.id.myDataVisitorsId));
    }
}
