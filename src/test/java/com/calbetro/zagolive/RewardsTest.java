/*
 * Checks the reward screen's tabs against the backend's task list. A live-watch event is tracked
 * through the task API before the screen opens, so the watch task starts out claimable. The live
 * tab claims it and the diamond wallet grows by 10. The activity tab lists every task and shows
 * that one as claimed, while the party and PK mission tabs must stay empty. The row helper returns
 * null for an absent title.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.TasksTest.button;
import static com.calbetro.zagolive.TasksTest.row;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.My_Reward_Activity;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TaskApi;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 162: my rewards. Regular: the daily tasks, the live tasks (claimed here), no party or PK
 * mission; Activity: every task.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void regularTabsFilterTheTasksAndActivityListsThemAll() throws Exception {
        MainActivity main = TasksTest.signIn("ria@mail.example", "Ria");
        // A synchronous call, so the progress is recorded before the screen loads its tasks.
        ApiClient.get(main).create(TaskApi.class).track("WATCH_LIVE_5MIN", new TaskApi.TrackBody("live-u1001")).execute();
        My_Reward_Activity r = (My_Reward_Activity) start(new Intent(main, My_Reward_Activity.class));
        waitFor(() -> row(r, R.id.regularTaskListId, "Daily check-in") != null);
        assertEquals("Claim", button(r, R.id.regularTaskListId, "Watch a live"));
        // The regular tab leaves out the rate-the-app task, which the activity tab lists.
        assertNull(row(r, R.id.regularTaskListId, "Rate the app"));

        r.findViewById(R.id.liveTab).performClick();
        // The live tab's gift task shows its progress, zero of five, in its title.
        waitFor(() -> row(r, R.id.regularTaskListId, "Send gifts in lives (0/5)") != null);
        assertNull(row(r, R.id.regularTaskListId, "Daily check-in"));
        State.User ria = backend.state().userByEmail("ria@mail.example");
        // Wallet balance before the claim, read from the backend user record.
        long before = ria.wallet("DIAMOND");
        row(r, R.id.regularTaskListId, "Watch a live").findViewById(R.id.taskButtonId).performClick();
        waitFor(() -> "Claimed".equals(button(r, R.id.regularTaskListId, "Watch a live")));
        assertEquals(before + 10, ria.wallet("DIAMOND"));

        // The party tab lists no task, also once its list has had time to load.
        r.findViewById(R.id.partyTab).performClick();
        // An empty list cannot be waited for, so a fixed two seconds lets a late load show before
        // the null check.
        settle(2_000);
        assertNull(row(r, R.id.regularTaskListId, "Daily check-in"));
        assertTrue(visibleTexts(r).contains("No tasks right now"));

        r.findViewById(R.id.pkMissionTab).performClick();
        // The PK tab is checked through its empty-state view becoming visible.
        waitFor(() -> r.findViewById(R.id.regularEmptyId).getVisibility() == View.VISIBLE);
        assertTrue(visibleTexts(r).contains("No tasks right now"));

        r.findViewById(R.id.activityTab).performClick();
        waitFor(() -> row(r, R.id.myTaskListId, "Rate the app") != null);
        // The claim made on the live tab carries over to the full list.
        assertEquals("Claimed", button(r, R.id.myTaskListId, "Watch a live"));
    }
}
