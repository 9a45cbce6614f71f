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
import stubs.backend.FeedArea;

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
        MainActivity main = signIn("mina@mail.example", "Mina Viewer");
        assertEquals(List.of("Nadia Live", "Evening Music", "Mina Chats", "Seller Corner"), cards(main, 4));
        homeFeed(main, 1);
        assertEquals(List.of("Nadia Live", "Mina Chats"), cards(main, 2));
        homeFeed(main, 2);
        assertEquals(List.of("Nadia Live", "Seller Corner"), cards(main, 2));
        homeFeed(main, 5);
        assertEquals(List.of("Nadia Live", "Evening Music"), cards(main, 2));
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheLastAndReturningReloads() {
        synchronized (backend.state()) {
            for (int i = 10; i < 35; i++) backend.state().feed.rooms.add(room("r-" + i, "VOICE", i < 20 ? 50 : 1));
        }
        try {
            MainActivity main = signIn("sami@mail.example", "Sami");
            homeFeed(main, 3);
            RecyclerView list = list(main, 20);
            // Scrolled to the end again (a scroll while the page loads is ignored) until the next page is in.
            waitFor(() -> {
                list.scrollBy(0, -1);
                list.scrollBy(0, 100_000);
                return list.getAdapter().getItemCount() == 27;
            });
            list.scrollBy(0, 100_000);
            assertEquals(27, list.getAdapter().getItemCount());

            synchronized (backend.state()) { backend.state().feed.room("r-10").endedAt = "2024-06-01T00:00:00Z"; }
            main.findViewById(R.id.audioAreaId).performClick();
            main.findViewById(R.id.homeAreaId).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 20);
        } finally {
            synchronized (backend.state()) { backend.state().feed.rooms.removeIf(r -> r.id.length() > 3); }
        }
    }

    @Test
    public void anEmptyTabSaysWhy() {
        MainActivity main = signIn("tara@mail.example", "Tara");
        homeFeed(main, 5);
        View[] empty = new View[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return (empty[0] = shown(main, R.id.roomEmptyId)) != null;
        });
        assertEquals("No rooms from people you follow", SettingsTest.text(empty[0], R.id.emptyTitleId));
    }

    @Test
    public void aCardOpensItsRoomByKind() {
        MainActivity main = signIn("umar@mail.example", "Umar");
        RecyclerView list = list(main, 4);
        list.getChildAt(0).performClick();
        assertEquals("r-2", started(LiveStreaming.class).getStringExtra("room_id"));
        list.getChildAt(1).performClick();
        assertEquals("r-1", started(Voice_room_Activity.class).getStringExtra("ROOM_ID"));
    }

    @Test
    public void aMonitorEndsARoomWithALongPress() {
        MainActivity main = signIn("nadia@mail.example", "Nadia Agency");
        RecyclerView list = list(main, 4);
        waitFor(MonitorPowers::canEndRoom);
        list.getChildAt(1).performLongClick();
        assertEquals("End the room Evening Music?",
                SettingsTest.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.confirmMessageId));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmOkId).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Room ended", ShadowToast.getTextOfLatestToast());
        FeedArea.Room r1 = backend.state().feed.room("r-1");
        assertEquals("u1002", r1.endedBy);
        assertEquals("Ended by monitor", r1.endReason);
        synchronized (backend.state()) { r1.endedAt = null; }
    }

    static FeedArea.Room room(String id, String kind, int online) {
        FeedArea.Room r = new FeedArea.Room();
        r.id = id;
        r.owner = "u1001";
        r.kind = kind;
        r.name = "Room " + id;
        r.online = online;
        return r;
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** The shown feed once it holds n cards. */
    static RecyclerView list(Activity main, int n) {
        RecyclerView[] list = new RecyclerView[1];
        waitFor(() -> (list[0] = shown(main, R.id.roomListId)) != null && list[0].getAdapter().getItemCount() == n
                && list[0].getChildCount() > 0);
        return list[0];
    }

    /** The names on the shown feed's cards, once it holds n. */
    static List<String> cards(Activity main, int n) {
        RecyclerView list = list(main, n);
        List<String> names = new ArrayList<>();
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
