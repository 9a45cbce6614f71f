/*
 * Tests the daily tasks screen against the stub backend, each test signing in fresh as its own
 * Google user. Helpers find a task row by its title, read its button label, open the task screen
 * and wait for its list, and tap a row's GO button, returning the next activity intent started.
 * The tests cover labels and reset text, claims made through the screen and straight through
 * TaskApi, each GO target, the follow sheet, and the review task reported when the screen resumes.
 * Some tests edit the backend's task standings or read its follows under the state's lock.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Invitation_Bonus_Activity;
import com.calbetro.zagolive.activity.Item_Store_Activity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.My_Level_Activity;
import com.calbetro.zagolive.activity.My_Task_Activity;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TaskApi;
import com.calbetro.zagolive.network.TokenStore;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.backend.Backend;
import stubs.backend.State;
import stubs.backend.TasksArea;

/**
 * Jobs 157-161: the daily tasks with their reset countdown, a claim that pays once, each GO action,
 * the follow sheet, and the store review the app reports; a daily task starts again after the reset.
 */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /** Signs in from the launcher; a sign-in of an earlier test in this JVM is forgotten first. */
    static MainActivity signIn(String email, String name) {
        // Clearing the stored token makes the launcher show login, so pickGoogleAccount can run
        // even when an earlier test in the JVM left a session.
        TokenStore.get(RuntimeEnvironment.getApplication()).clear();
        SignInTest.pickGoogleAccount(launch(), email, name);
        return follow(MainActivity.class);
    }

    /** The row of the list whose title reads so. */
    static View row(Activity a, int listId, String title) {
        // Only the list's current children are searched, so a row that is not yet bound gives
        // null; callers wait on that.
        ViewGroup list = a.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(R.id.taskTitleId);
            // The match is on the exact full title, including a progress part such as (0/3).
            if (t != null && t.getText().toString().equals(title)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * The label of the row's button, or null when no row carries that title.
     */
    static String button(Activity a, int listId, String title) {
        View row = row(a, listId, title);
        return row == null ? null : ((TextView) row.findViewById(R.id.taskButtonTextId)).getText().toString();
    }

    private static My_Task_Activity tasks(Activity from) {
        My_Task_Activity.open(from);
        My_Task_Activity t = follow(My_Task_Activity.class);
        // The Daily check-in row serves as the sign that the list has loaded.
        waitFor(() -> row(t, R.id.myTaskListId, "Daily check-in") != null);
        return t;
    }

    private static Intent tapGo(Activity a, String title) {
        // Drains intents already recorded so the one returned is started by this tap; null means
        // the tap started no activity.
        while (nextStarted() != null) { }
        row(a, R.id.myTaskListId, title).findViewById(R.id.taskButtonId).performClick();
        return nextStarted();
    }

    @Test
    public void dailyTasksCountDownAndAClaimPaysOnce() throws Exception {
        My_Task_Activity t = tasks(signIn("tara@mail.example", "Tara"));
        // Labels follow each task's state: an open follow task reads Go, and Buy diamonds reads
        // Soon.
        assertEquals("Go", button(t, R.id.myTaskListId, "Follow members (0/3)"));
        assertEquals("Soon", button(t, R.id.myTaskListId, "Buy diamonds"));
        String reset = ((TextView) t.findViewById(R.id.myTaskResetId)).getText().toString();
        // The countdown digits change with the clock, so only their format is matched, while the
        // reset time and zone are fixed text.
        assertTrue(reset, reset.matches("Resets in \\d\\d:\\d\\d:\\d\\d\nResets at 00:00 \\(UTC\\+06:00\\)"));

        State.User tara = backend.state().userByEmail("tara@mail.example");
        long before = tara.wallet("DIAMOND");
        tapGo(t, "Daily check-in");
        // The check-in GO claims the task, and the wait ends once the row's button reads Claimed.
        waitFor(() -> "Claimed".equals(button(t, R.id.myTaskListId, "Daily check-in")));
        assertEquals("Claimed 10", ShadowToast.getTextOfLatestToast());
        // The claim adds 10 diamonds to the wallet the backend keeps, matching the toast.
        assertEquals(before + 10, tara.wallet("DIAMOND"));

        // Claimed once: the server refuses a second claim and a task not finished.
        TaskApi api = ApiClient.get(t).create(TaskApi.class);
        // 409 for a second SIGN_IN claim and 400 for FOLLOW_MEMBERS, whose progress is 0 of 3; the
        // wallet stays at before + 10.
        assertEquals(409, api.claim("SIGN_IN").execute().code());
        assertEquals(400, api.claim("FOLLOW_MEMBERS").execute().code());
        assertEquals(before + 10, tara.wallet("DIAMOND"));
    }

    @Test
    public void aDailyTaskStartsAgainAfterTheReset() throws Exception {
        MainActivity main = signIn("remy@mail.example", "Remy");
        // Claims through the API alone, with no screen involved; the task screen opened next must
        // already show Claimed.
        assertTrue(ApiClient.get(main).create(TaskApi.class).claim("SIGN_IN").execute().isSuccessful());
        assertEquals("Claimed", button(tasks(main), R.id.myTaskListId, "Daily check-in"));

        // The day is over: the standing belongs to yesterday.
        synchronized (backend.state()) {
            TasksArea area = backend.state().tasks;
            // Setting the standing's day to a past date makes it yesterday's, and the reopened
            // screen must show Go again.
            area.standings.get(backend.state().userByEmail("remy@mail.example").id).get("SIGN_IN").day = "2000-01-01";
        }
        assertEquals("Go", button(tasks(main), R.id.myTaskListId, "Daily check-in"));
    }

    @Test
    public void eachGoActionOpensItsPlace() {
        My_Task_Activity t = tasks(signIn("gail@mail.example", "Gail"));
        // Each GO target is checked by the class of the started intent's component, and the Main
        // targets by their extras.
        assertEquals(Invitation_Bonus_Activity.class.getName(), tapGo(t, "Invite a friend").getComponent().getClassName());
        assertEquals(My_Level_Activity.class.getName(), tapGo(t, "Reach level 1").getComponent().getClassName());
        Intent store = tapGo(t, "Buy from the store");
        assertEquals(Item_Store_Activity.class.getName(), store.getComponent().getClassName());
        assertEquals("FRAME", store.getStringExtra(Item_Store_Activity.EXTRA_CATEGORY));
        Intent chat = tapGo(t, "Gift friends in chat (0/3)");
        assertEquals("chat", chat.getStringExtra(MainActivity.EXTRA_TAB));
        // Sub tabs 1 and 4 are read with -1 as the default, so an absent extra fails the check.
        assertEquals(1, tapGo(t, "Watch a live").getIntExtra(MainActivity.EXTRA_SUB_TAB, -1));
        assertEquals(4, tapGo(t, "Make a video call").getIntExtra(MainActivity.EXTRA_SUB_TAB, -1));

        // Job 160: follow opens the sheet of people to follow.
        assertNull(tapGo(t, "Follow members (0/3)"));
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals("People to follow", ((TextView) sheet.findViewById(R.id.recentSearchHeaderId)).getText().toString());
        RecyclerView people = sheet.findViewById(R.id.searchResultRV);
        waitFor(() -> people.getChildCount() > 0);
        String name = ((TextView) people.getChildAt(0).findViewById(R.id.suggestNameId)).getText().toString();
        people.getChildAt(0).findViewById(R.id.suggestFollowId).performClick();
        String gail = backend.state().userByEmail("gail@mail.example").id;
        // Follows are read under the state's lock; the wait ends once Gail follows a user whose
        // name matches the first suggestion.
        waitFor(() -> {
            synchronized (backend.state()) {
                return backend.state().social.follows.stream()
                        .anyMatch(e -> e.a.equals(gail) && backend.state().user(e.b).name.equals(name));
            }
        });
    }

    @Test
    public void theStoreReviewIsReportedOnReturn() throws Exception {
        signIn("rhea@mail.example", "Rhea");
        // Built with an ActivityController rather than follow, so the test can pause and resume
        // this same activity.
        ActivityController<My_Task_Activity> c = Robolectric.buildActivity(My_Task_Activity.class).setup();
        My_Task_Activity t = c.get();
        waitFor(() -> row(t, R.id.myTaskListId, "Rate the app") != null);
        Intent store = tapGo(t, "Rate the app");
        // The rate task opens a market URI for the app's own package.
        assertEquals("market://details?id=" + t.getPackageName(), store.getDataString());

        // Back from the store: the review is reported, then the list reloads 800 ms later.
        c.pause().resume();
        State.User rhea = backend.state().userByEmail("rhea@mail.example");
        TasksArea area = backend.state().tasks;
        TasksArea.Task review = area.tasks.stream().filter(x -> x.key.equals("REVIEW_PLAY_STORE")).findFirst().get();
        waitFor(() -> {
            synchronized (backend.state()) {
                // Read under the state's lock, the standing's progress reaches 1 once the app has
                // reported the review.
                return area.standing(rhea.id, review).progress == 1;
            }
        });
        // Moves the main looper's clock on by one second, past the 800 ms reload delay, so the
        // list reloads and the row can read Claim.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> "Claim".equals(button(t, R.id.myTaskListId, "Rate the app")));
        // Only APP tasks are the app's to report.
        assertEquals(400, ApiClient.get(t).create(TaskApi.class)
                .track("FOLLOW_MEMBERS", new TaskApi.TrackBody(null)).execute().code());
    }
}
