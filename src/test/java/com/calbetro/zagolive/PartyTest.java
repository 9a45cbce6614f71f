/*
 * Drives the party tab of the main shell against the stub backend: the room grid by sub-tab, the
 * gifting leaderboard sheet, the notifications page with its unread dot, and the post button.
 * party signs in and switches to the tab, rooms polls the grid until it shows exactly the given
 * names in order, and tab finds a leaderboard tab by its text. The fixed screen size gives the
 * lists room to lay out the rows the tests read, since a RecyclerView creates child views only for
 * rows on screen.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.HomeFeedTest.signIn;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Notifications_Activity;
import com.calbetro.zagolive.activity.PeopleActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;

/**
 * The party tab: jobs 20 (party rooms: all, PK, following), 22 (leaderboards), 24 and 25
 * (notifications, read on open, the unread dot, a friend request opens the requests tab), 27 (post).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PartyTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void partyRoomsBySubTabOpenTheVoiceRoom() {
        MainActivity main = party("mina@mail.example", "Mina Viewer");
        rooms(main, "Evening Music", "Seller Corner");
        // A PK end time one minute ahead puts room r-3 into the PK sub-tab; resetting it to 0
        // afterwards takes it out again.
        synchronized (backend.state()) { backend.state().voice.room("r-3").pkEndsAt = System.currentTimeMillis() + 60_000; }
        main.findViewById(R.id.pkBattleId).performClick();
        rooms(main, "Seller Corner");
        synchronized (backend.state()) { backend.state().voice.room("r-3").pkEndsAt = 0; }
        // The last sub-tab lists a single room, whose card is then clicked.
        main.findViewById(R.id.layoutExplore).performClick();
        rooms(main, "Evening Music");
        ((RecyclerView) main.findViewById(R.id.voiceRoomListId)).getChildAt(0).performClick();
        // The clicked card's room id travels to the voice room as the ROOM_ID extra.
        assertEquals("r-1", HomeFeedTest.started(Voice_room_Activity.class).getStringExtra("ROOM_ID"));
    }

    @Test
    public void leaderboardsRankByDiamondsGifted() {
        MainActivity main = party("zaid@mail.example", "Zaid");
        main.findViewById(R.id.topGifterId).performClick();
        Fragment audio = main.getSupportFragmentManager().findFragmentByTag("party");
        DialogFragment[] board = new DialogFragment[1];
        // The leaderboard is a DialogFragment in the party fragment's child manager under the tag
        // leaderboard; the one-slot array lets the lambda keep the fragment it found, and the wait
        // also needs the fragment's view to exist.
        waitFor(() -> (board[0] = (DialogFragment) audio.getChildFragmentManager().findFragmentByTag("leaderboard")) != null
                && board[0].getView() != null);
        View sheet = board[0].requireView();
        waitFor(() -> "Karim Seller".equals(SettingsTest.text(sheet, R.id.p1Name)));
        assertEquals("Mina Viewer", SettingsTest.text(sheet, R.id.p2Name));
        tab(sheet, "Top Agency").performClick();
        waitFor(() -> "Nadia Agency".equals(SettingsTest.text(sheet, R.id.p1Name)));
        // Diamond totals are shown with thousands separators.
        assertEquals("18,500", SettingsTest.text(sheet, R.id.p1Value));
    }

    @Test
    public void notificationsAreReadOnOpenAndAFriendRequestOpensTheRequests() {
        MainActivity main = party("mina@mail.example", "Mina Viewer");
        View dot = main.findViewById(R.id.notificationUnredCircleId);
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        main.findViewById(R.id.notificationAreaId).performClick();
        Notifications_Activity page = follow(Notifications_Activity.class);
        RecyclerView list = page.findViewById(R.id.notifListId);
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Friend request", SettingsTest.text(list.getChildAt(0), R.id.notifTitleId));
        // Opening the page marks the user's notices read on the backend; the check covers every
        // notice addressed to u1004 and ignores the rest.
        waitFor(() -> backend.state().feed.notices.stream().allMatch(n -> !n.user.equals("u1004") || n.read));

        list.getChildAt(0).performClick();
        Intent requests = HomeFeedTest.started(PeopleActivity.class);
        assertEquals("u1004", requests.getStringExtra("user_id"));
        // A friend request opens the people screen for that user at tab 3.
        assertEquals(3, requests.getIntExtra("tab", -1));

        // Switching away and back refreshes the party tab, and with every notice now read the dot
        // hides.
        main.findViewById(R.id.homeAreaId).performClick();
        main.findViewById(R.id.audioAreaId).performClick();
        waitFor(() -> dot.getVisibility() == View.GONE);
    }

    @Test
    public void postIsComingSoon() {
        MainActivity main = party("adam@mail.example", "Adam");
        main.findViewById(R.id.postId).performClick();
        assertEquals("Coming soon", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Signs in and switches to the party tab; each caller waits for whatever it needs from it.
     */
    static MainActivity party(String email, String name) {
        MainActivity main = signIn(email, name);
        main.findViewById(R.id.audioAreaId).performClick();
        return main;
    }

    /** Waits until the party grid shows these rooms, in this order. */
    static void rooms(MainActivity main, String... names) {
        RecyclerView list = main.findViewById(R.id.voiceRoomListId);
        waitFor(() -> {
            List<String> shown = new ArrayList<>();
            // Only child views laid out on screen are compared, and the list must also be VISIBLE
            // before the match counts.
            for (int i = 0; i < list.getChildCount(); i++) shown.add(SettingsTest.text(list.getChildAt(i), R.id.roomCardNameId));
            return list.getVisibility() == View.VISIBLE && shown.equals(List.of(names));
        });
    }

    static View tab(View sheet, String title) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text that contains the title, ignoring case; the parent of the
        // first match is returned as the clickable tab, and get(0) throws when nothing matches.
        sheet.findViewById(R.id.tabBar).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        return (View) found.get(0).getParent();
    }
}
