/*
 * Runs PK matches between the app's user, u1002 live in live-u1002, and a peer host u1001 live in
 * live-u1001. The peer acts through its own backend requests. Tests open the PK sheet, pick a kind
 * and the first duration, then wait until the PK bar is shown and the seat board is in PK mode.
 * Other tests cover incoming invites, scoring from gifts, a seat request, ending, and a monitor
 * entering hidden. closeAll() after each test clears screens and peers.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.LiveHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.room.LiveSeatBoard;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/**
 * PK between two live hosts: jobs 84 (random match; invite a live), 85 (reject, then accept an
 * incoming invite), 86 (PK in progress: the other side's video, scores from gifts, a PK seat
 * request, the end and its result), and 91 (a monitor enters hidden, then is seen). The app's
 * user is Nadia (a host and a monitor); Rafi hosts the other side from his phone.
 */
@RunWith(RobolectricTestRunner.class)
public class LivePkTest {

    /**
     * ROOM is the app user's room, and RAFI is the peer host's room.
     */
    static final String ROOM = "live-u1002", RAFI = "live-u1001";

    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    @After
    public void close() {
        closeAll();
    }

    private static LiveStreaming live() {
        return goLive(signIn("nadia@mail.example", "Nadia Agency"), ROOM, "1002");
    }

    private static boolean inPk(LiveStreaming live) {
        // Both conditions are required: the PK bar must be shown and the seat board must report PK
        // mode.
        return shown(live.findViewById(R.id.pkBarId)) && ((LiveSeatBoard) live.findViewById(R.id.liveSeatBoardId)).isPkMode();
    }

    /** Opens the PK sheet and picks a kind and the first duration. */
    private static Dialog pick(LiveStreaming live, int kindCard) {
        live.findViewById(R.id.PKButtonId).performClick();
        Dialog pk = ShadowDialog.getLatestDialog();
        pk.findViewById(kindCard).performClick();
        ((ViewGroup) pk.findViewById(R.id.pkTimeChipsId)).getChildAt(0).performClick();
        pk.findViewById(R.id.pkConfirmBtnId).performClick();
        return pk;
    }

    private static String firstInvite(Peer host, String roomId) {
        // Asks the backend, through the peer's own session, for the room's invites and returns the
        // id of the first one.
        return host.call("GET", "pk/invites?roomId=" + roomId, null).getAsJsonArray("invites")
                .get(0).getAsJsonObject().get("id").getAsString();
    }

    @Test
    public void findsARandomOpponent() {
        LiveStreaming live = live();
        Peer rafi = new Peer("u1001").goLive();
        Dialog pk = pick(live, R.id.pkRandomCardId);
        until(() -> shown(pk.findViewById(R.id.pkRadarAreaId)));
        // The peer enters random matching after the app's side, so the peer's request is the one
        // that finds the waiting room.
        rafi.post("pk/random", "roomId", RAFI, "minutes", 10);
        until(() -> inPk(live) && !pk.isShowing());
        // The waiting side's duration holds.
        assertEquals(5, (int) state(st -> st.rooms.pk.matches.get(st.rooms.pk.matches.size() - 1).minutes));
    }

    @Test
    public void invitesALiveThatAccepts() {
        LiveStreaming live = live();
        Peer rafi = new Peer("u1001").goLive();
        Dialog pk = pick(live, R.id.pkTeamCardId);
        RecyclerView lives = pk.findViewById(R.id.pkLivesListId);
        until(() -> lives.getChildCount() == 2); // Rafi's and Mina's
        VoiceRooms.row(lives, "Rafi Host").findViewById(R.id.pkInviteBtnId).performClick();
        until(() -> shown(pk.findViewById(R.id.pkWaitingAreaId)));
        // The peer accepts the invite it received from the app's side, which moves both rooms into
        // PK.
        rafi.post("pk/invites/" + firstInvite(rafi, RAFI) + "/accept", "roomId", RAFI);
        until(() -> inPk(live) && !pk.isShowing());
    }

    @Test
    public void rejectsAnIncomingInviteThenAcceptsTheNext() {
        LiveStreaming live = live();
        Peer rafi = new Peer("u1001").goLive();
        // The peer challenges the app's room directly. The dot on the PK button is expected to
        // show once the invite arrives.
        String first = rafi.post("pk/challenge", "roomId", RAFI, "targetRoomId", ROOM, "minutes", 10)
                .get("inviteId").getAsString();
        until(() -> shown(live.findViewById(R.id.pkInviteDotId)));
        live.findViewById(R.id.PKButtonId).performClick();
        Dialog pk = ShadowDialog.getLatestDialog();
        RecyclerView invites = pk.findViewById(R.id.pkInvitesListId);
        until(() -> invites.getChildCount() == 1);
        invites.getChildAt(0).findViewById(R.id.pkInviteRejectBtnId).performClick();
        // The backend marks that invite, found by its id, as rejected, and the sheet's list then
        // empties.
        until(() -> "REJECTED".equals(state(st -> st.rooms.pk.invites.stream()
                .filter(i -> i.id.equals(first)).findFirst().get().status)));
        until(() -> invites.getChildCount() == 0);

        // A second challenge creates a new invite, which is accepted from the same open sheet.
        rafi.post("pk/challenge", "roomId", RAFI, "targetRoomId", ROOM, "minutes", 10);
        until(() -> invites.getChildCount() == 1);
        invites.getChildAt(0).findViewById(R.id.pkInviteAcceptBtnId).performClick();
        until(() -> inPk(live) && !pk.isShowing());
    }

    @Test
    public void aPkRunsScoresAndEnds() {
        LiveStreaming live = live();
        Peer rafi = new Peer("u1001").goLive();
        String invite = rafi.post("pk/challenge", "roomId", RAFI, "targetRoomId", ROOM, "minutes", 5)
                .get("inviteId").getAsString();
        // The invite is accepted through a separate u1002 session rather than the screen, so the
        // app must learn of the PK from the backend.
        new Peer("u1002").post("pk/invites/" + invite + "/accept", "roomId", ROOM);
        until(() -> inPk(live));
        // Rafi's side comes over a second, audience-only connection to his channel.
        until(() -> inChannel(RAFI, "1002"));

        Peer fan = Peer.fresh("Fan Farid", 100).join(RAFI);
        // One gift sent to the other host counts 10 for their side and nothing for the app's side.
        fan.call("POST", "gifts/send", Map.of("context", "LIVE", "contextId", RAFI,
                "receivers", new String[]{"u1001"}, "giftId", 11, "quantity", 1, "clientRef", "pk-1"));
        until(() -> text(live, R.id.pkTheirScoreId).equals("10") && text(live, R.id.pkMyScoreId).equals("0"));

        // A viewer asks for a seat on Nadia's side of the PK board.
        Peer vera = Peer.fresh("Vera", 0).join(ROOM);
        vera.post("pk/seat-request", "roomId", ROOM, "seatIndex", 2);
        // The backend stores the request with the seat index asked for.
        assertEquals(Integer.valueOf(2), state(st -> st.rooms.rooms.get(ROOM).requests.get(0).seatIndex));

        live.findViewById(R.id.pkEndBtnId).performClick();
        // Ending at 0 to 10 shows the lost result in the timer area.
        until(() -> text(live, R.id.pkTimerId).equals("You lost the PK"));
        // The result stays for a while. With 10 s of looper time gone, PK mode is expected to end
        // and the second connection to the other channel to close.
        advance(10_000);
        until(() -> !inPk(live) && !inChannel(RAFI, "1002"));
    }

    @Test
    public void aMonitorEntersHiddenUntilTheyChat() {
        Peer rafi = new Peer("u1001").goLive();
        // The app's user opens the peer's room as a viewer instead of going live.
        LiveStreaming.open(signIn("nadia@mail.example", "Nadia Agency"), RAFI);
        LiveStreaming live = followLive();
        until(() -> inChannel(RAFI, "1002"));
        // As a monitor, u1002 is stored as hidden, and the members list the host requests leaves
        // u1002 out.
        assertTrue(state(st -> st.rooms.rooms.get(RAFI).members.get("u1002").hidden));
        assertEquals(0, rafi.call("GET", "rooms/" + RAFI + "/members?page=1&limit=50", null)
                .getAsJsonArray("members").asList().stream()
                .filter(m -> m.getAsJsonObject().get("id").getAsString().equals("u1002")).count());

        ((EditText) live.findViewById(R.id.chatEditTextId)).setText("Hello all");
        // Sending a chat message reveals the monitor: hidden turns false and the peer host's chat
        // receives the text.
        live.findViewById(R.id.sendBtnId).performClick();
        until(() -> !state(st -> st.rooms.rooms.get(RAFI).members.get("u1002").hidden));
        until(() -> rafi.heard.stream().anyMatch(m -> "Hello all".equals(m.m)));
    }
}
