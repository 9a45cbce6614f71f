/*
 * Robolectric tests of the viewer side of a live room. The host is a Peer that goes live and posts
 * to the stub backend, and the viewer uses the app UI. watch() signs the viewer in, finds the
 * host's room card in the home feed and follows it into the live screen, waiting until the
 * viewer's channel is joined. Each test then acts through the screen or the host peer and polls
 * with until(...) for backend state, messages the host peer heard, toasts or dialogs. takeSeat,
 * seatOf, rafi and the dialog helpers are shared by the seat, chat and invitation tests.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.LiveHarness.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.network.model.RoomModels;
import com.calbetro.zagolive.room.ChatMessage;
import com.calbetro.zagolive.room.LiveSeatBoard;
import com.calbetro.zagolive.room.RoomSignals;
import com.google.gson.JsonElement;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.backend.RoomsArea;
import stubs.backend.SocialArea;

/**
 * A viewer in someone's live: jobs 67 (watch; a locked room's password), 70 (chat), 71 (emoji),
 * 72 (follow), 73 (gifts), 74 (gift ticker), 75 (ask for a seat), 76 (invited to a seat), 79
 * (guest controls), and the rules under them: a kick or the end seen on the heartbeat, a
 * room_ended push, a declined invitation. The viewer is Mina; Rafi hosts from his own phone.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveViewerTest {

    static final String ROOM = "live-u1001";

    @BeforeClass
    public static void startBackend() throws Exception {
        // Starts the stub backend once before any test runs.
        backend();
    }

    @After
    public void close() {
        // Runs after every test, so each test opens the room again through watch() or
        // LiveStreaming.open.
        closeAll();
    }

    /** Rafi is live; Mina opens his room from the home Video feed. */
    private static LiveStreaming watch() {
        MainActivity main = signIn("mina@mail.example", "Mina Viewer");
        HomeFeedTest.homeFeed(main, 1);
        // The card is matched by the room's name as the backend stores it, not by position in the
        // feed.
        String name = state(st -> st.rooms.rooms.get(ROOM).name);
        // One-element array so the polling lambda can hand the found card back out.
        View[] card = new View[1];
        until(() -> {
            RecyclerView feed = HomeFeedTest.shown(main, R.id.roomListId);
            // The quietest room comes last, below the fold.
            if (feed != null) feed.scrollToPosition(feed.getAdapter().getItemCount() - 1);
            for (int i = 0; feed != null && i < feed.getChildCount(); i++) {
                View c = feed.getChildAt(i);
                // No break, so if several laid-out cards carry the name, the last one scanned is
                // kept.
                if (name.equals(((TextView) c.findViewById(R.id.roomCardNameId)).getText().toString())) card[0] = c;
            }
            return card[0] != null;
        });
        card[0].performClick();
        LiveStreaming live = followLive();
        // Waits until the viewer is in the room's channel under "1004" and the header shows the
        // host, not just until the screen opens.
        until(() -> inChannel(ROOM, "1004") && text(live, R.id.hostNameId).equals("Rafi Host"));
        return live;
    }

    private static RoomModels.RoomOwner rafi() {
        // Sender object for messages the host peer says, so chat and emoji lines appear as coming
        // from the host.
        RoomModels.RoomOwner o = new RoomModels.RoomOwner();
        o.id = "u1001";
        o.name = "Rafi Host";
        return o;
    }

    private static boolean onScreen(LiveStreaming live, String text) {
        // Substring match over every visible text on the screen.
        return visibleTexts(live).stream().anyMatch(t -> t.contains(text));
    }

    private static RoomsArea.Seat seatOf(String userId) {
        // Null when the user holds no seat in the backend's seat list.
        return state(st -> st.rooms.rooms.get(ROOM).seats.stream()
                .filter(s -> userId.equals(s.userId)).findFirst().orElse(null));
    }

    /** The viewer asks for a seat through the Views sheet; the host approves and tells the room. */
    private static void takeSeat(LiveStreaming live, Peer host) {
        live.findViewById(R.id.seatBtnId).performClick();
        // The seat button opens a sheet whose join button opens a second sheet to pick the media
        // type; video is picked, which later tests check as videoOn.
        ShadowDialog.getLatestDialog().findViewById(R.id.joinLiveBtnId).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.chooseVideoId).performClick();
        until(() -> "Seat request sent".equals(ShadowToast.getTextOfLatestToast()));
        // The request reaches the host as a chat message before it can be read from the requests
        // endpoint.
        until(() -> host.heard(ChatMessage.TYPE_SEAT_REQUEST));
        String id = null;
        // Keeps the id of the last request in the returned array; a request is approved even when
        // there is only one.
        for (JsonElement r : host.call("GET", "rooms/" + ROOM + "/requests", null).getAsJsonArray("requests")) {
            id = r.getAsJsonObject().get("id").getAsString();
        }
        host.post("rooms/" + ROOM + "/requests/" + id + "/approve");
        // After approving, the host sends the seats signal to the room; the wait below expects the
        // viewer to show seat controls once seated.
        host.say(ChatMessage.signal(ChatMessage.SIG_SEATS, null));
        until(() -> shown(live.findViewById(R.id.controlsAreaId)) && seatOf("u1004") != null);
    }

    private static EditText editText(View v) {
        // Depth-first search for the first EditText, returning null when there is none.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = editText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private static void enterPassword(AlertDialog d, String code) {
        // Types into the dialog's first text field and presses its positive button, which is how
        // the password is submitted.
        editText(d.getWindow().getDecorView()).setText(code);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void watchesTheLive() {
        // The host goes live as a peer against the backend, so only the viewer's screen is under
        // test.
        new Peer("u1001").goLive();
        LiveStreaming live = watch();
        LiveSeatBoard board = live.findViewById(R.id.liveSeatBoardId);
        // Only the host's seat is occupied, the viewer is a room member, and seat controls stay
        // hidden for a viewer without a seat.
        assertEquals(1, board.occupiedCount());
        assertTrue(state(st -> st.rooms.rooms.get(ROOM).members.containsKey("u1004")));
        assertFalse(shown(live.findViewById(R.id.controlsAreaId)));
    }

    @Test
    public void aLockedRoomAsksForItsPasswordUntilItIsRight() {
        Peer host = new Peer("u1001").goLive();
        host.post("rooms/" + ROOM + "/lock-room", "locked", true);
        // Opens the room directly rather than through the feed, since a locked room must ask for
        // its password before joining.
        LiveStreaming.open(signIn("mina@mail.example", "Mina Viewer"), ROOM);
        LiveStreaming live = followLive();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog first = (AlertDialog) ShadowDialog.getLatestDialog();
        // The test treats "1111" as wrong: submitting it brings up a fresh dialog carrying the
        // message "Wrong password".
        enterPassword(first, "1111");
        until(() -> ShadowDialog.getLatestDialog() != first);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wrong password", shadowMessage(again));
        // The test treats "2580" as accepted: the viewer then joins the channel and the screen
        // stays open.
        enterPassword(again, "2580");
        until(() -> inChannel(ROOM, "1004"));
        assertFalse(live.isFinishing());
    }

    @Test
    public void leavingBeforeTheJoinIsAnsweredJoinsNoChannel() throws Exception {
        Peer host = new Peer("u1001").goLive();
        host.post("rooms/" + ROOM + "/lock-room", "locked", true);
        LiveStreaming.open(signIn("mina@mail.example", "Mina Viewer"), ROOM);
        LiveStreaming live = followLive();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The join goes out with the right password, and Mina closes the room before its answer
        // is handled.
        enterPassword((AlertDialog) ShadowDialog.getLatestDialog(), "2580");
        // Closes the room right after submitting the password, before the join answer is handled.
        live.findViewById(R.id.closeBtnId).performClick();
        // Three seconds of real time: each round moves the looper clock 50 ms and sleeps 20 ms so
        // work on other threads can finish; the late answer must still join no channel.
        long end = System.currentTimeMillis() + 3_000;
        while (System.currentTimeMillis() < end) {
            advance(50);
            Thread.sleep(20);
        }
        assertFalse(inChannel(ROOM, "1004"));
    }

    private static String shadowMessage(AlertDialog d) {
        // Reads the dialog's standard message view to get the text it shows.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void chatsWithTheRoom() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        EditText input = live.findViewById(R.id.chatEditTextId);
        input.setText("Hello host");
        live.findViewById(R.id.sendBtnId).performClick();
        // The host peer's heard list holds parsed messages; m is the text field compared.
        until(() -> host.heard.stream().anyMatch(m -> "Hello host".equals(m.m)));
        // Too soon after the last line: refused, the text stays.
        input.setText("Again");
        live.findViewById(R.id.sendBtnId).performClick();
        // The second send comes right after the first, so it is refused with a toast.
        assertEquals("You are sending too fast", ShadowToast.getTextOfLatestToast());
        // The box takes 120 characters at most.
        input.setText(new String(new char[130]).replace('\0', 'x'));
        // Setting 130 characters keeps only 120, so the limit holds for pasted text as well as
        // typed text.
        assertEquals(120, input.getText().length());

        host.say(ChatMessage.text("Hi Mina", rafi()));
        until(() -> onScreen(live, "Hi Mina"));
    }

    @Test
    public void sendsAndSeesEmojiReactions() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        live.findViewById(R.id.emojiBtnId).performClick();
        LinearLayout bar = live.findViewById(R.id.emojiBarId);
        assertTrue(shown(bar));
        // The fourth button in the bar sends emoji index 3, matched against emojiIndex on the
        // host's side.
        bar.getChildAt(3).performClick();
        until(() -> host.heard.stream().anyMatch(m -> m.isEmoji() && m.emojiIndex == 3));

        // The host's reaction rises on Mina's screen (animations end at once here, so the
        // rising view is counted as it is added).
        ViewGroup rain = live.findViewById(R.id.emojiRainId);
        // One-element counter so the anonymous listener can update it.
        int[] risen = {0};
        rain.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override public void onChildViewAdded(View parent, View child) {
                // Counts only heart views, so other children added to the rain area are ignored.
                if ("❤️".equals(((TextView) child).getText().toString())) risen[0]++;
            }
            @Override public void onChildViewRemoved(View parent, View child) {}
        });
        // The host sends emoji index 0; the test expects it to rise once as the heart counted
        // above.
        host.say(ChatMessage.emoji(0, rafi()));
        until(() -> risen[0] == 1);
    }

    @Test
    public void followsTheHostFromTheRoom() {
        // Deletes any existing follow from the viewer to the host, so the follow button and prompt
        // show again.
        state(st -> st.social.follows.removeIf(e -> e.a.equals("u1004") && e.b.equals("u1001")));
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        until(() -> shown(live.findViewById(R.id.followBtnId)) && onScreen(live, "Follow Rafi Host"));
        live.findViewById(R.id.followBtnId).performClick();
        // The button hides after following, the backend stores the follow, the host hears a follow
        // message, and the prompt line is gone.
        until(() -> !shown(live.findViewById(R.id.followBtnId)));
        assertTrue(state(st -> SocialArea.has(st.social.follows, "u1004", "u1001")));
        until(() -> host.heard(ChatMessage.TYPE_FOLLOW));
        assertFalse(onScreen(live, "Follow Rafi Host"));
    }

    @Test
    public void sendsAGiftToTheHostAndASeatHolder() {
        Peer host = new Peer("u1001").goLive();
        Peer guest = Peer.fresh("Guest Gina", 0).join(ROOM);
        // Seats a guest through the backend, so the gift sheet should offer two receivers: the
        // host and that guest.
        guest.post("rooms/" + ROOM + "/seats/join", "mediaType", "AUDIO");
        String request = host.call("GET", "rooms/" + ROOM + "/requests", null)
                .getAsJsonArray("requests").get(0).getAsJsonObject().get("id").getAsString();
        host.post("rooms/" + ROOM + "/requests/" + request + "/approve");
        LiveStreaming live = watch();
        until(() -> ((LiveSeatBoard) live.findViewById(R.id.liveSeatBoardId)).occupiedCount() == 2);

        live.findViewById(R.id.giftBtnId).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        RecyclerView grid = sheet.findViewById(R.id.giftGridRVId);
        RecyclerView receivers = sheet.findViewById(R.id.giftRecipientsRVId);
        until(() -> grid.getChildCount() > 0 && receivers.getChildCount() == 2);
        grid.getChildAt(0).performClick();
        // Tapping the second receiver as well ends with both the host and the guest credited 10
        // each.
        receivers.getChildAt(1).performClick();
        sheet.findViewById(R.id.giftSendBtnId).performClick();

        // The viewer's diamond wallet is polled until it reaches 1180 after the send.
        until(() -> state(st -> st.user("u1004").wallet("DIAMOND")) == 1180);
        // Copies the earned map inside state(...) so it can be read after the lambda returns.
        Map<String, Long> earned = state(st -> Map.copyOf(st.rooms.rooms.get(ROOM).earned));
        assertEquals(10L, (long) earned.get("u1001"));
        assertEquals(10L, (long) earned.get(guest.user.id));
        // The gift also reaches the host as a message and plays an overlay on the viewer's screen.
        until(() -> host.heard(ChatMessage.TYPE_GIFT) && shown(live.findViewById(R.id.giftOverlayId)));
    }

    @Test
    public void theTickerShowsGiftsInOtherRooms() {
        // Two rooms are live; the viewer watches the first while the gift goes to the second.
        new Peer("u1001").goLive();
        new Peer("u1002").goLive();
        LiveStreaming live = watch();
        advance(6_000);
        Peer fan = Peer.fresh("Fan Farid", 100).join("live-u1002");
        // A peer in the other room sends a gift through the backend, not the app UI.
        fan.call("POST", "gifts/send", Map.of("context", "LIVE", "contextId", "live-u1002",
                "receivers", new String[]{"u1002"}, "giftId", 11, "quantity", 1, "clientRef", "ticker-1"));
        // The line slides across the ticker (at once here, where animations end as they start).
        TextView line = (TextView) ((ViewGroup) live.findViewById(R.id.giftTickerId)).getChildAt(0);
        // The first child of the ticker is the line that receives the gift text.
        until(() -> "Fan Farid sends 10 diamonds to Nadia Agency".equals(line.getText().toString()));
    }

    @Test
    public void asksForASeatAndTheHostApproves() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        takeSeat(live, host);
        // The seat was asked for with video, so the backend seat has video on.
        assertTrue(seatOf("u1004").videoOn);
        until(() -> ((LiveSeatBoard) live.findViewById(R.id.liveSeatBoardId)).occupiedCount() == 2);
    }

    @Test
    public void takesASeatWhenInvited() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        // The backend records the invitation; the signal below, addressed to the viewer's id, is
        // what opens the dialog on their screen.
        host.post("rooms/" + ROOM + "/invite", "userId", "u1004", "mediaType", "VIDEO");
        ChatMessage invite = ChatMessage.signal(ChatMessage.SIG_INVITE, "u1004");
        // The name on the signal becomes the inviter's name in the dialog text.
        invite.name = "Rafi Host";
        host.say(invite);
        until(() -> ShadowDialog.getLatestDialog() != null
                && "Rafi Host invites you to a seat".equals(dialogText(ShadowDialog.getLatestDialog(), R.id.confirmMessageId)));
        confirm();
        until(() -> seatOf("u1004") != null && shown(live.findViewById(R.id.controlsAreaId)));
        // Accepting seats the viewer, shows seat controls and sends the host an accepted invite
        // reply.
        until(() -> host.heard.stream().anyMatch(m -> ChatMessage.SIG_INVITE_REPLY.equals(m.sig) && m.accepted));
    }

    @Test
    public void aDeclinedInvitationIsGone() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        host.post("rooms/" + ROOM + "/invite", "userId", "u1004", "mediaType", "AUDIO");
        host.say(ChatMessage.signal(ChatMessage.SIG_INVITE, "u1004"));
        until(() -> ShadowDialog.getLatestDialog() != null && shown(ShadowDialog.getLatestDialog().findViewById(R.id.confirmCancelId)));
        // Declining sends a reply with accepted false and leaves no pending request or seat.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmCancelId).performClick();
        until(() -> host.heard.stream().anyMatch(m -> ChatMessage.SIG_INVITE_REPLY.equals(m.sig) && !m.accepted));
        until(() -> state(st -> st.rooms.rooms.get(ROOM).requests.isEmpty()));
        assertNull(seatOf("u1004"));
        // A declined invitation does not close the room for the viewer.
        assertFalse(live.isFinishing());
    }

    @Test
    public void aGuestMutesTurnsTheCameraOffAndLeavesTheSeat() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        takeSeat(live, host);
        live.findViewById(R.id.micBtnId).performClick();
        // selfMuted is the guest's own mute, a different flag from the muted flag a host sets.
        until(() -> seatOf("u1004").selfMuted);
        live.findViewById(R.id.cameraControlId).performClick();
        until(() -> !seatOf("u1004").videoOn);

        live.findViewById(R.id.seatBtnId).performClick();
        // The same seat button now opens a sheet whose join button reads "Leave seat" while the
        // viewer is seated.
        TextView leave = ShadowDialog.getLatestDialog().findViewById(R.id.joinLiveBtnId);
        assertEquals("Leave seat", leave.getText().toString());
        leave.performClick();
        // Leaving frees the backend seat and hides the seat controls.
        until(() -> seatOf("u1004") == null && !shown(live.findViewById(R.id.controlsAreaId)));
    }

    @Test
    public void aKickSeenOnTheHeartbeatClosesTheRoom() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        // The kick is made only in the backend; the viewer sees it on the next heartbeat, which
        // the ten-second advance lets run.
        host.post("rooms/" + ROOM + "/members/kick", "userId", "u1004");
        advance(10_000);
        until(live::isFinishing);
        // The screen closes with a toast and leaves the channel.
        assertEquals("The host removed you from this live", ShadowToast.getTextOfLatestToast());
        assertFalse(inChannel(ROOM, "1004"));
    }

    @Test
    public void leavesWhenTheLiveEnds() {
        Peer host = new Peer("u1001").goLive();
        LiveStreaming live = watch();
        // Ending the room is seen the same way: on the heartbeat after the clock moves ten
        // seconds.
        host.post("rooms/" + ROOM + "/end");
        advance(10_000);
        until(live::isFinishing);
        assertEquals("This live has ended", ShadowToast.getTextOfLatestToast());

        // A room_ended push for the room being watched closes it too.
        host.leave();
        // The host leaves and goes live again so the room is open and the viewer can watch it
        // again.
        new Peer("u1001").goLive();
        LiveStreaming again = watch();
        // The push's reason text is what the toast shows.
        RoomSignals.postEnded(ROOM, "Ended by a monitor");
        until(again::isFinishing);
        assertEquals("Ended by a monitor", ShadowToast.getTextOfLatestToast());
    }

    private static String dialogText(Dialog d, int id) {
        TextView t = d.findViewById(id);
        // Returns null when the dialog has no such view, so it can be used inside a poll.
        return t == null ? null : t.getText().toString();
    }
}
