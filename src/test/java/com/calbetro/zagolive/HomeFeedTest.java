/*
 * Exercises the home screen's room feeds against the shared backend: tab filtering and order,
 * paging on scroll, reload on return, the empty state, opening rooms from cards, and a monitor
 * ending a room. Tests that add rooms or members undo them in finally blocks, because the backend
 * is started once per class and other tests read the same rooms. The helpers look for the one
 * on-screen view with an id, since tabbed pages keep several views with the same id. list and
 * cards wait until the shown feed holds an exact number of cards, and homeFeed advances the main
 * looper a second after selecting a tab.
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

import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.network.TokenStore;
import com.calbetro.zagolive.utils.MonitorPowers;
import com.google.android.material.tabs.TabLayout;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;
import stubs.sdk.Channels;

/**
 * Jobs 15-17: the home feeds by tab (busiest first, paged as the list scrolls, reloaded on return,
 * an empty tab says so), a card opens its room, and a monitor ends a room with a long press.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeFeedTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void eachTabListsItsRoomsBusiestFirst() {
        // Adds a second user to r-3 and gives it a PK that ends a minute from now. That is why
        // Seller Corner leads the full list and is the only card under tab 2.
        VoiceArea.Room corner = backend.state().voice.room("r-3");
        synchronized (backend.state()) { // Nadia drops in on Karim's room, which holds a team PK
            backend.state().voice.enter(corner, "u1002", null);
            corner.pkEndsAt = System.currentTimeMillis() + 60_000;
        }
        try {
            MainActivity main = signIn("mina@mail.example", "Mina Viewer");
            // Tab 0 lists every room, most occupied first; the tab indices are listed on homeFeed.
            assertEquals(List.of("Seller Corner", "Nadia Live", "Mina Chats", "Evening Music"), cards(main, 4));
            homeFeed(main, 1);
            assertEquals(List.of("Nadia Live", "Mina Chats"), cards(main, 2));
            homeFeed(main, 2);
            assertEquals(List.of("Seller Corner"), cards(main, 1));
            homeFeed(main, 5);
            assertEquals(List.of("Nadia Live", "Evening Music"), cards(main, 2));
        } finally {
            // Undone even when an assert fails, since other tests read the same room.
            synchronized (backend.state()) {
                backend.state().voice.leave(corner, "u1002");
                corner.pkEndsAt = 0;
            }
        }
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheLastAndReturningReloads() {
        synchronized (backend.state()) {
            // Adds 25 rooms, r-10 to r-34, each with one user online, so the audio tab spans more
            // than one page.
            for (int i = 10; i < 35; i++) {
                VoiceArea.Room r = new VoiceArea.Room();
                r.id = "r-" + i;
                r.owner = "u1001";
                r.name = "Room " + r.id;
                r.online.add("u1001");
                backend.state().voice.rooms.put(r.id, r);
            }
        }
        try {
            MainActivity main = signIn("sami@mail.example", "Sami");
            homeFeed(main, 3);
            // The first page holds 20 cards.
            RecyclerView list = list(main, 20);
            // Scrolled to the end again (a scroll while the page loads is ignored) until the next page is in.
            waitFor(() -> {
                list.scrollBy(0, -1);
                list.scrollBy(0, 100_000);
                // The 25 added rooms plus 2 seeded ones give 27, so the second page brings the
                // last 7.
                return list.getAdapter().getItemCount() == 27;
            });
            // Scrolling past the end again loads nothing more, because the last page is in.
            list.scrollBy(0, 100_000);
            assertEquals(27, list.getAdapter().getItemCount());

            synchronized (backend.state()) { backend.state().voice.room("r-10").online.clear(); }
            // Leaving home and coming back reloads from the first page, so the count drops back to
            // 20.
            main.findViewById(R.id.audioAreaId).performClick();
            main.findViewById(R.id.homeAreaId).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 20);
        } finally {
            // Removes every two-digit room id added above. This runs in finally so a failure does
            // not leave extra rooms for other tests.
            synchronized (backend.state()) { backend.state().voice.rooms.keySet().removeIf(id -> id.matches("r-\\d\\d")); }
        }
    }

    @Test
    public void anEmptyTabSaysWhy() {
        MainActivity main = signIn("tara@mail.example", "Tara");
        homeFeed(main, 5);
        View[] empty = new View[1];
        // Advances the looper 100 ms on each poll so delayed main-thread posts run until the empty
        // view appears.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (empty[0] = shown(main, R.id.roomEmptyId)) != null;
        });
        // The following tab is empty for this user.
        assertEquals("No rooms from people you follow", SettingsTest.text(empty[0], R.id.emptyTitleId));
    }

    @Test
    public void aCardOpensItsRoomByKindAndJoins() {
        MainActivity main = signIn("umar@mail.example", "Umar");
        String umar = backend.state().userByEmail("umar@mail.example").id;
        RecyclerView list = list(main, 4);
        try {
            // The first card opens a live stream and the third opens a voice room; each screen is
            // awaited through its own harness.
            list.getChildAt(0).performClick();
            LiveStreaming live = LiveHarness.followLive();
            LiveHarness.until(() -> !Channels.members("livekit/live-u1002").isEmpty()
                    && LiveHarness.text(live, R.id.hostNameId).equals("Nadia Agency"));
            // The backend records the viewer as a member of the live room it opened.
            assertTrue(backend.state().rooms.rooms.get("live-u1002").members.containsKey(umar));
            LiveHarness.closeAll();

            list.getChildAt(2).performClick();
            Voice_room_Activity room = VoiceRooms.entered();
            assertEquals("Evening Music", VoiceRooms.text(room, R.id.roomNameId));
            assertEquals("Rafi Host", VoiceRooms.seat(room, 0));
        } finally {
            // Removes the memberships made by entering both rooms, so other tests start from the
            // seeded counts.
            synchronized (backend.state()) {
                backend.state().rooms.rooms.get("live-u1002").members.remove(umar);
                backend.state().voice.leave(backend.state().voice.room("r-1"), umar);
            }
        }
    }

    @Test
    public void aMonitorEndsARoomWithALongPress() {
        MainActivity main = signIn("nadia@mail.example", "Nadia Agency");
        RecyclerView list = list(main, 4);
        // The long press can end a room only once this user's monitor powers have loaded.
        waitFor(MonitorPowers::canEndRoom);
        list.getChildAt(2).performLongClick();
        assertEquals("End the room Evening Music?",
                SettingsTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.confirmMessageId));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkId).performClick();
        // Ending the room takes the feed from four cards to three.
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Room ended", ShadowToast.getTextOfLatestToast());
        VoiceArea.Room r1 = backend.state().voice.room("r-1");
        // Ending empties the room's online list and its first seat.
        assertTrue(r1.online.isEmpty() && r1.seats.get(0).user == null);
        // Puts u1001 back into r-1 so later tests see the room as seeded.
        synchronized (backend.state()) { backend.state().voice.enter(r1, "u1001", null); }
    }

    /** Signs in on a fresh install (no account or monitor powers left from another test), then Main. */
    static MainActivity signIn(String email, String name) {
        TokenStore.get(RuntimeEnvironment.getApplication()).clear();
        MonitorPowers.clear();
        SignInTest.pickGoogleAccount(launch(), email, name);
        return follow(MainActivity.class);
    }

    /** The next start of that screen (the room and chat screens are other areas': only the intent is checked). */
    static Intent started(Class<?> type) {
        // Drains started intents until one targets the class. Intents for other screens are
        // consumed on the way, so a later call will not see them.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; (next = nextStarted()) != null; ) {
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Picks a home feed by its tab (0 All, 1 Video, 2 PK, 3 Audio, 4 Online, 5 Following). */
    static void homeFeed(Activity main, int index) {
        ((TabLayout) shown(main, R.id.homeTabLayoutId)).getTabAt(index).select();
        // Advances the main looper one second so the tab change and anything it posts with a delay
        // are processed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The shown feed once it holds n cards. */
    static RecyclerView list(Activity main, int n) {
        RecyclerView[] list = new RecyclerView[1];
        // Also requires laid-out children, because cards reads getChildAt and a filled adapter
        // does not yet mean rows exist.
        waitFor(() -> (list[0] = shown(main, R.id.roomListId)) != null && list[0].getAdapter().getItemCount() == n
                && list[0].getChildCount() > 0);
        return list[0];
    }

    /** The names on the shown feed's cards, once it holds n. */
    static List<String> cards(Activity main, int n) {
        RecyclerView list = list(main, n);
        List<String> names = new ArrayList<>();
        // Reads only laid-out rows, so if the feed holds more cards than fit on screen, only the
        // visible names are returned.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.roomCardNameId)).getText().toString());
        }
        return names;
    }

    /** The view with that id that is on screen (hidden tabs and pages keep their own). */
    @SuppressWarnings("unchecked")
    static <T extends View> T shown(Activity a, int id) {
        return (T) find(a.getWindow().getDecorView(), id);
    }

    /**
     * Depth-first search that returns the first match that is shown. A hidden match does not stop
     * the search, which goes on into its children.
     */
    private static View find(View v, int id) {
        if (v.getId() == id && v.isShown()) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }
}
