/*
 * Drives the signed-in home screen under Robolectric against the stub backend and checks what each
 * home widget leads to: clicks on online-people rows, the banner and agency sliders, the search
 * sheet with its saved history, and the scrolling notice. Each test signs in as a different user
 * and polls with waitFor, advancing the main looper where layout or a typing delay needs time to
 * pass. Tests that change backend state do so while holding the lock on backend.state(), and put
 * the old values back afterwards so other tests still see the seed data.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.HomeFeedTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Public_Profile_Activity;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.utils.SearchHistoryStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import stubs.backend.Backend;
import stubs.backend.FeedArea;

/**
 * Jobs 18, 19, 21, 23, 26 on the home tab: online people (a live one opens their room, another
 * their chat), the banner and agency sliders, search with its history, the scrolling notice.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HomeTabsTest {

    /**
     * Started once for the class; tests read and change its state directly, taking the state's
     * lock when they write.
     */
    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void onlinePeopleOpenTheirRoomOrTheirChat() {
        synchronized (backend.state()) {
            // Moving u1003 out of room r-3 and stamping them active now changes what their online
            // row offers; the last line of the test puts them back into the room.
            backend.state().voice.leave(backend.state().voice.room("r-3"), "u1003");
            backend.state().user("u1003").lastActiveAt = System.currentTimeMillis();
        }
        MainActivity main = signIn("vera@mail.example", "Vera");
        homeFeed(main, 4);
        // A one-element array lets the lambda below store the list it finds, since a lambda can
        // only capture effectively final locals.
        RecyclerView[] people = new RecyclerView[1];
        // row() scans only attached children, so this waits until the list is on screen with at
        // least four rows laid out.
        waitFor(() -> (people[0] = shown(main, R.id.onlineListId)) != null && people[0].getChildCount() >= 4);
        row(people[0], "Rafi Host").performClick();
        // A voice-room row passes its room under the extra key ROOM_ID.
        assertEquals("r-1", started(Voice_room_Activity.class).getStringExtra("ROOM_ID"));
        row(people[0], "Nadia Agency").performClick();
        // A live row uses a lower-case room_id key, with a value made of "live-" and the host's
        // user id.
        assertEquals("live-u1002", started(LiveStreaming.class).getStringExtra("room_id"));
        row(people[0], "Karim Seller").performClick();
        assertNotNull(started(Chat_Activity.class));
        // Restores the seed membership changed at the start of the test.
        synchronized (backend.state()) { backend.state().voice.enter(backend.state().voice.room("r-3"), "u1003", null); }
    }

    @Test
    public void slidersShowTheBannersAndTheAgenciesByEarnings() {
        MainActivity main = signIn("wafa@mail.example", "Wafa");
        // ViewPager2 keeps its pages in an inner RecyclerView at child 0, which gives access to
        // adapter counts and view holders.
        ViewPager2 banners = main.findViewById(R.id.bannerPagerId);
        RecyclerView bannerRows = (RecyclerView) banners.getChildAt(0);
        RecyclerView agencyRows = (RecyclerView) ((ViewPager2) main.findViewById(R.id.agencyPagerId)).getChildAt(0);
        // frame() goes first so every poll advances 20 ms of looper time; position 0 has a view
        // holder only once layout has bound it.
        waitFor(() -> frame() && banners.getVisibility() == View.VISIBLE && bannerRows.getAdapter().getItemCount() == 2
                && agencyRows.getAdapter().getItemCount() == 2 && agencyRows.findViewHolderForAdapterPosition(0) != null
                && bannerRows.findViewHolderForAdapterPosition(0) != null);
        View card = agencyRows.findViewHolderForAdapterPosition(0).itemView;
        // The first agency card shows the agency name and its earnings with an "Earned: " prefix.
        assertEquals("Nadia Stars", SettingsTest.text(card, R.id.agencyNameId));
        assertEquals("Earned: 7300", SettingsTest.text(card, R.id.agencyDiamondsId));

        View banner = bannerRows.findViewHolderForAdapterPosition(0).itemView;
        ImageView image = banner.findViewById(R.id.bannerImageId);
        // Banner images load asynchronously; the click is made only after the image has been set
        // as a PictureDrawable.
        waitFor(() -> image.getDrawable() instanceof PictureDrawable);
        banner.performClick();
        // A banner click starts an intent aimed at one app package, with the banner's link as its
        // data.
        Intent open = nextStarted();
        assertEquals("com.whatsapp", open.getPackage());
        assertEquals("https://wa.me/8801000000000", open.getDataString());
    }

    /** The agency slider: an agency without a name shows "?" as its logo letter instead of stopping the home screen. */
    @Test
    public void anAgencyWithoutANameShowsAQuestionMark() {
        // The name is saved before it is blanked, so the finally block can restore it even if an
        // assertion fails.
        FeedArea.Agency top = backend.state().feed.agencies.get(0);
        String name = top.name;
        synchronized (backend.state()) { top.name = null; }
        try {
            MainActivity main = signIn("zoya@mail.example", "Zoya");
            RecyclerView agencyRows = (RecyclerView) ((ViewPager2) main.findViewById(R.id.agencyPagerId)).getChildAt(0);
            waitFor(() -> frame() && agencyRows.getAdapter() != null && agencyRows.getAdapter().getItemCount() == 2
                    && agencyRows.findViewHolderForAdapterPosition(0) != null);
            // A null name must still render, with "?" as the logo letter.
            assertEquals("?", SettingsTest.text(agencyRows.findViewHolderForAdapterPosition(0).itemView, R.id.agencyLogoId));
        } finally {
            synchronized (backend.state()) { top.name = name; }
        }
    }

    @Test
    public void searchOpensTheProfileAndRemembersIt() {
        MainActivity main = signIn("xena@mail.example", "Xena");
        // The search button opens a dialog sheet, and ShadowDialog returns it as the latest
        // dialog.
        main.findViewById(R.id.searchId).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.searchETId)).setText("rafi");
        // Advances 600 ms of main-looper time after typing, so a search that runs after a pause in
        // typing has time to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        RecyclerView results = sheet.findViewById(R.id.searchResultRV);
        waitFor(() -> results.getChildCount() == 1);
        assertEquals("Rafi Host", SettingsTest.text(results.getChildAt(0), R.id.nameId));
        results.getChildAt(0).performClick();
        assertEquals("u1001", started(Public_Profile_Activity.class).getStringExtra("user_id"));
        // Opening a result saves that profile at the head of the stored search history.
        assertEquals("u1001", SearchHistoryStore.load(RuntimeEnvironment.getApplication()).get(0).id);

        // When the sheet is opened again, its recent list is filled from the stored history, so
        // the same entry appears there.
        main.findViewById(R.id.searchId).performClick();
        RecyclerView recent = ShadowDialog.getLatestDialog().findViewById(R.id.recentSearchRV);
        waitFor(() -> recent.getChildCount() == 1);
        assertEquals("Rafi Host", SettingsTest.text(recent.getChildAt(0), R.id.nameId));
    }

    @Test
    public void theNoticeScrollsTheConfiguredText() {
        MainActivity main = signIn("yara@mail.example", "Yara");
        // The notice's configured text is polled for among the visible texts until it appears.
        waitFor(() -> visibleTexts(main).contains("Welcome! Be kind in the rooms."));
    }

    /** Lets one frame's time pass (layout runs on frames). */
    static boolean frame() {
        // Returns true so it can sit at the start of a waitFor condition and advance time on each
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return true;
    }

    /** The row whose name is the text. */
    static View row(RecyclerView list, String name) {
        // Only attached children are checked, and the name must match personNameId exactly.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.personNameId)).getText().toString())) return row;
        }
        // Thrown as AssertionError so that a missing row fails the test rather than erroring it.
        throw new AssertionError("no row " + name);
    }
}
