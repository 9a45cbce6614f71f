/*
 * Robolectric tests that drive the host's live screen against a stub backend, started once before
 * all tests, and read that backend's records through state(...) lambdas. Each test goes live on
 * ROOM through live(), creates guest Peers that call the backend directly, then clicks host UI
 * (Views sheet tabs, profile sheets, chat rows, the audience sheet). It polls with until(...)
 * until the backend records and the views agree. row and holds find list rows by visible text,
 * views opens the Views sheet on one tab, and seat fills seats with no UI.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.LiveHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.LiveSeatBoard;
import com.calbetro.zagolive.room.RoomRepository;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.RoomsArea;

/**
 * The host runs the guest seats and the audience: jobs 77 (approve or reject requests), 78 (mute,
 * spotlight, kick a guest), 80 (lock a seat), 82 (admins), 83 (block, unblock, kick), and the seat
 * states the board shows. The host is Rafi; guests are new users joining from their phones.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveSeatsTest {

    /**
     * Room id used by live() and in every request path the peers post to.
     */
    static final String ROOM = "live-u1001";

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @After
    public void close() {
        // Runs after every test, so each test goes live again through live() and does not reuse
        // the previous test's screen.
        closeAll();
    }

    private static LiveStreaming live() {
        // Signs the host in and goes live on ROOM, returning the host's live screen that the tests
        // click on.
        return goLive(signIn("rafi@mail.example", "Rafi Host"), ROOM, "1001");
    }

    private static RoomsArea.Room room() {
        // Looks up the room record by the ROOM key; callers rely on the room existing once live()
        // has run.
        return state(st -> st.rooms.rooms.get(ROOM));
    }

    private static Integer seatIndexOf(Peer p) {
        // Gives the seat index the peer sits on, or null when it holds no seat, so tests use null
        // to mean "not seated".
        return state(st -> room().seats.stream().filter(s -> p.user.id.equals(s.userId))
                .findFirst().map(s -> s.index).orElse(null));
    }

    /** The list row (or any view) under root holding a TextView with that text. */
    private static View row(ViewGroup list, String text) {
        // Only direct children are scanned, so for a RecyclerView only rows currently laid out can
        // match; the first match wins, and null means none yet.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    private static boolean holds(View v, String text) {
        // Depth-first search that matches by substring, so "Asha" also matches a longer line that
        // contains it.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (holds(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Opens the Views sheet from the online count, on a tab. */
    private static RecyclerView views(LiveStreaming live, int tab) {
        live.findViewById(R.id.onlineCountId).performClick();
        // The sheet is read as the latest dialog straight after the click, before anything else
        // can open a dialog.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(tab).performClick();
        // One list serves every tab; its rows change as that tab's data arrives, which is why
        // callers poll its child count.
        return sheet.findViewById(R.id.viewsListId);
    }

    /** Guests ask for seats; the host's other phone approves them. */
    private static void seat(Peer... guests) {
        // A peer under the host's id, acting as the host's other phone: approvals go to the
        // backend and do not pass through the UI.
        Peer rafi = new Peer("u1001");
        for (Peer g : guests) {
            g.post("rooms/" + ROOM + "/seats/join", "mediaType", "VIDEO");
            // get(0) is this guest's request only because the loop approves each request before
            // the next guest asks.
            String id = rafi.call("GET", "rooms/" + ROOM + "/requests", null)
                    .getAsJsonArray("requests").get(0).getAsJsonObject().get("id").getAsString();
            rafi.post("rooms/" + ROOM + "/requests/" + id + "/approve");
        }
    }

    @Test
    public void approvesOneSeatRequestAndRejectsAnother() {
        LiveStreaming live = live();
        Peer asha = Peer.fresh("Asha", 0).join(ROOM), bilal = Peer.fresh("Bilal", 0).join(ROOM);
        asha.post("rooms/" + ROOM + "/seats/join", "mediaType", "VIDEO");
        bilal.post("rooms/" + ROOM + "/seats/join", "mediaType", "AUDIO");

        RecyclerView waiting = views(live, R.id.tabWaitingId);
        // Both requests must be listed before either row can be clicked.
        until(() -> waiting.getChildCount() == 2);
        row(waiting, "Asha").findViewById(R.id.waitAcceptId).performClick();
        // Accepting both seats the guest and removes the row, leaving only the other request
        // listed.
        until(() -> seatIndexOf(asha) != null && waiting.getChildCount() == 1);
        row(waiting, "Bilal").findViewById(R.id.waitRejectId).performClick();
        // A reject empties the request list without seating anyone, which the next line confirms.
        until(() -> state(st -> room().requests.isEmpty()));
        assertNull(seatIndexOf(bilal));
        // Two occupied seats: the host's own seat plus the accepted guest's.
        until(() -> ((LiveSeatBoard) live.findViewById(R.id.liveSeatBoardId)).occupiedCount() == 2);
        until(() -> asha.heard(ChatMessage.SIG_SEATS));
    }

    @Test
    public void mutesSpotlightsAndRemovesGuests() {
        LiveStreaming live = live();
        Peer asha = Peer.fresh("Asha", 0).join(ROOM), bilal = Peer.fresh("Bilal", 0).join(ROOM);
        seat(asha, bilal);
        // Moves the clock ten seconds so timed refreshes on the host screen run before the board
        // is checked.
        advance(10_000);
        LiveSeatBoard board = live.findViewById(R.id.liveSeatBoardId);
        // Three seats: the host and both approved guests.
        until(() -> board.occupiedCount() == 3);

        RecyclerView onLive = views(live, R.id.tabLiveId);
        until(() -> onLive.getChildCount() == 3);
        row(onLive, "Asha").findViewById(R.id.liveMicId).performClick();
        // The mic button on a Live-tab row sets the backend's muted flag for that guest's seat.
        until(() -> state(st -> room().seats.get(seatIndexOf(asha)).muted));
        // The board shows the muted seat.
        until(() -> anyShown(board, R.id.liveSeatMutedId));

        row(onLive, "Bilal").findViewById(R.id.liveSpotlightId).performClick();
        // Spotlighting moves the guest to seat index 1 and their row to the second position in the
        // list.
        until(() -> Integer.valueOf(1).equals(seatIndexOf(bilal)) && row(onLive, "Bilal") == onLive.getChildAt(1));

        row(onLive, "Asha").findViewById(R.id.liveKickId).performClick();
        // Kicking a guest from a seat needs the confirm dialog; the seat is freed only after it.
        confirm();
        until(() -> seatIndexOf(asha) == null);
        // The board drops back to the host plus the one remaining guest.
        until(() -> board.occupiedCount() == 2);
    }

    @Test
    public void aLockedSeatCannotBeTaken() {
        LiveStreaming live = live();
        // Locks seat 5 through the repository directly, with no UI and a null callback, then waits
        // for the backend flag.
        new RoomRepository(live).lockSeat(ROOM, 5, true, null);
        until(() -> state(st -> room().seats.get(5).locked));
        Peer asha = Peer.fresh("Asha", 0).join(ROOM);
        assertEquals("This seat is locked",
                asha.post("rooms/" + ROOM + "/seats/5/take", "mediaType", "AUDIO").get("message").getAsString());
        assertNull(seatIndexOf(asha));
    }

    @Test
    public void makesAnAdminFromTheirProfileAndRemovesThemFromTheAdminsTab() {
        LiveStreaming live = live();
        Peer asha = Peer.fresh("Asha", 0).join(ROOM);
        // Lets the timed refresh fill the viewer strip; the host is not counted, so one child is
        // the joined guest.
        advance(10_000);
        RecyclerView strip = live.findViewById(R.id.viewersRVId);
        until(() -> strip.getChildCount() == 1);
        strip.getChildAt(0).performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        // The admin button is polled because it appears only once the profile sheet has loaded the
        // user.
        until(() -> shown(profile.findViewById(R.id.sheetAdminBtnId)));
        profile.findViewById(R.id.sheetAdminBtnId).performClick();
        confirm();
        until(() -> state(st -> room().admins.contains(asha.user.id)));
        // The new admin is sent the admins signal as well as being stored.
        until(() -> asha.heard(ChatMessage.SIG_ADMINS));

        RecyclerView admins = views(live, R.id.tabAdminsId);
        until(() -> admins.getChildCount() == 1);
        // On the Admins tab this row button removes the admin, again behind a confirm dialog.
        admins.getChildAt(0).findViewById(R.id.memberCallId).performClick();
        confirm();
        until(() -> state(st -> room().admins.isEmpty()));
    }

    @Test
    public void blocksAndUnblocksFromTheChatAndRemovesFromTheAudience() {
        LiveStreaming live = live();
        Peer asha = Peer.fresh("Asha", 0).join(ROOM);
        // The sender carries only a name, which is enough for the chat row to show the line.
        RoomModels.RoomOwner me = new RoomModels.RoomOwner();
        me.name = "Asha";
        asha.say(ChatMessage.text("hello from Asha", me));
        RecyclerView chat = live.findViewById(R.id.chatRVId);
        until(() -> row(chat, "hello from Asha") != null);

        row(chat, "hello from Asha").performClick();
        Dialog profile = ShadowDialog.getLatestDialog();
        until(() -> shown(profile.findViewById(R.id.sheetBlockBtnId)));
        profile.findViewById(R.id.sheetBlockBtnId).performClick();
        confirm();
        // The block is stored as a room-scoped record pairing ROOM with the blocked user.
        until(() -> state(st -> st.blocks.rooms.stream().anyMatch(b -> ROOM.equals(b.roomId) && b.user.equals(asha.user.id))));
        // A blocked user already in the room learns it on the heartbeat, and a new join is refused
        // with a message.
        assertTrue(asha.post("rooms/" + ROOM + "/heartbeat").get("kicked").getAsBoolean());
        assertEquals("You are blocked from this room",
                asha.post("rooms/" + ROOM + "/join").get("message").getAsString());

        // The same chat line opens them again, now to unblock.
        advance(1_000);
        row(chat, "hello from Asha").performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // The sheet's block label reads "Unblock" once it has loaded the existing block, so the
        // same button now undoes it.
        until(() -> "Unblock".equals(((TextView) again.findViewById(R.id.sheetBlockTextId)).getText().toString()));
        again.findViewById(R.id.sheetBlockBtnId).performClick();
        confirm();
        until(() -> state(st -> st.blocks.rooms.stream().noneMatch(b -> b.user.equals(asha.user.id))));

        // Kicked from the audience list: out on their next heartbeat.
        Peer bilal = Peer.fresh("Bilal", 0).join(ROOM);
        advance(10_000);
        until(() -> ((RecyclerView) live.findViewById(R.id.viewersRVId)).getChildCount() == 1);
        live.findViewById(R.id.totalViewsId).performClick();
        // The audience sheet has no list id to find it by; the list is the first child of the
        // Material bottom-sheet container.
        RecyclerView audience = (RecyclerView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(com.google.android.material.R.id.design_bottom_sheet)).getChildAt(0);
        until(() -> audience.getChildCount() == 1);
        // Unlike a seat kick, this kick button works without a confirm dialog.
        audience.getChildAt(0).findViewById(R.id.rowKickBtnId).performClick();
        until(() -> state(st -> room().kicked.contains(bilal.user.id)));
        // The kick is stored in the room's kicked set, reported on the guest's next heartbeat and
        // also sent as a kicked signal.
        assertTrue(bilal.post("rooms/" + ROOM + "/heartbeat").get("kicked").getAsBoolean());
        until(() -> bilal.heard(ChatMessage.SIG_KICKED));
    }
}
