/*
 * Drives the chat screen under Robolectric against a backend that is started once for the class.
 * Each test signs in as its own user, seeds messages straight into the backend state, opens a
 * conversation from Main, then checks the rendered rows and the messages the backend stored. The
 * helpers openChat, type, dialogText, tap and lines are package-level so other tests can reuse
 * them. Conversation lookups are made while holding the state object's monitor, so they do not
 * race the backend's own writes.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.ChatListTest.*;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;

import stubs.backend.ChatArea;

/**
 * Job 55: a chat opens and polls for new messages; job 56: text goes out; job 57: older messages
 * load on scrolling up; job 64: opening marks the chat read. Rules: a paid-text fee is agreed once,
 * and the day markers and bubble times.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The backend and its seeded peers, u1001 to u1004, are shared by every test here, which is
     * why each test signs in with a different user.
     */
    @BeforeClass
    public static void startBackend() throws Exception {
        backend();
    }

    /** Opens my chat with a user from Main and waits until the conversation is open. */
    static Chat_Activity openChat(MainActivity main, String me, String peerId, String name) {
        // Starts the chat from Main, and follow picks up that started screen. The wait holds until
        // the backend has created the conversation, so callers can use lines() straight away
        // without a null conversation.
        Chat_Activity.open(main, peerId, name, null);
        Chat_Activity chat = follow(Chat_Activity.class);
        waitFor(() -> {
            synchronized (state()) {
                return state().chat.between(me, peerId, false) != null;
            }
        });
        return chat;
    }

    /**
     * Sets the text and clicks send in one step. The caller checks whether a confirm dialog
     * appeared afterwards.
     */
    static void type(Chat_Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.chatInputId)).setText(text);
        chat.findViewById(R.id.chatSendId).performClick();
    }

    /** The text of a view in the dialog shown last. */
    static String dialogText(int id) {
        // Reads from the most recent dialog Robolectric recorded, so call it right after the
        // action that shows the dialog.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id);
    }

    static void tap(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
    }

    /**
     * Takes an immutable snapshot under the state lock, so later backend writes cannot change a
     * list that is being asserted on. The conversation must already exist: a null result from
     * between makes .messages throw, and openChat rules that out.
     */
    static List<ChatArea.Message> lines(String a, String b) {
        synchronized (state()) {
            return List.copyOf(state().chat.between(a, b, false).messages);
        }
    }

    @Test
    public void opensWithTheFeeBarThenPollsForNewMessages() {
        MainActivity main = signIn("lina@mail.example", "Lina");
        String me = idOf("lina@mail.example");
        post("u1001", me, "Hi Lina", 10);
        Chat_Activity chat = openChat(main, me, "u1001", "Rafi Host");
        waitFor(() -> visibleTexts(chat).contains("Hi Lina"));
        assertEquals("Rafi Host", text(chat.getWindow().getDecorView(), R.id.chatUserNameTVId));
        // This peer shows the fee bar, whereas the free-text test's peer, u1003, sends without any
        // dialog.
        assertEquals("Each message costs 10 diamonds", text(chat.getWindow().getDecorView(), R.id.chatFeeTextId));

        // Posted after the chat is open, so it can only appear through the screen's polling, not
        // through the first load.
        post("u1001", me, "Still there?", 0);
        VoiceRooms.until(() -> visibleTexts(chat).contains("Still there?")); // the clock moves: the poll comes
    }

    @Test
    public void freeTextGoesOutAtOnce() {
        MainActivity main = signIn("omar@mail.example", "Omar");
        String me = idOf("omar@mail.example");
        Chat_Activity chat = openChat(main, me, "u1003", "Karim Seller");
        type(chat, "Hello Karim");
        waitFor(() -> visibleTexts(chat).contains("Hello Karim"));
        // No dialog was ever shown, so for this peer a message goes out with no fee confirmation.
        assertNull(ShadowDialog.getLatestDialog());
        // The backend stored exactly the typed text as the conversation's first line.
        assertEquals("Hello Karim", lines(me, "u1003").get(0).text);
    }

    @Test
    public void paidTextIsAgreedOnceAndCharged() {
        MainActivity main = signIn("sami@mail.example", "Sami");
        String sami = idOf("sami@mail.example");
        // Baseline for the receiver's diamond wallet. The credit check below then holds whatever
        // earlier tests left in that shared wallet.
        long rafi = state().user("u1001").wallet("DIAMOND");
        Chat_Activity chat = openChat(main, sami, "u1001", "Rafi Host");
        // Waits for the fee area so that the screen has the paid state before anything is sent.
        waitFor(() -> chat.findViewById(R.id.chatFeeAreaId).getVisibility() == View.VISIBLE);

        // Whitespace-only input is dropped before any fee prompt, so there is no dialog and
        // nothing is stored.
        type(chat, "   ");
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(lines(sami, "u1001").isEmpty());

        // The first paid send asks for agreement, and nothing is stored until the prompt is
        // answered.
        type(chat, "Hi");
        assertEquals("Messages cost 10 diamonds, photos 20 and videos 50.", dialogText(R.id.confirmMessageId));
        tap(ShadowDialog.getLatestDialog(), R.id.confirmCancelId);
        assertTrue(lines(sami, "u1001").isEmpty());

        // Clicking send again with the text still in the box brings the prompt back; this time it
        // is confirmed.
        chat.findViewById(R.id.chatSendId).performClick();
        tap(ShadowDialog.getLatestDialog(), R.id.confirmOkId);
        waitFor(() -> visibleTexts(chat).contains("Hi"));
        assertEquals(1, lines(sami, "u1001").size());
        // The sender goes from 100 to 90 and the receiver gains the same 10.
        assertEquals(90, state().user(sami).wallet("DIAMOND"));
        assertEquals(rafi + 10, state().user("u1001").wallet("DIAMOND"));

        // Remembers the last dialog so the next send can be shown to open no new one.
        Dialog agreed = ShadowDialog.getLatestDialog();
        type(chat, "Again");
        waitFor(() -> lines(sami, "u1001").size() == 2);
        // The same dialog object means no new prompt: the agreement holds for later sends, yet
        // each send is still charged, 90 - 10 = 80.
        assertSame(agreed, ShadowDialog.getLatestDialog());
        assertEquals(80, state().user(sami).wallet("DIAMOND"));
    }

    @Test
    public void scrollingUpLoadsTheOlderPage() {
        MainActivity main = signIn("tara@mail.example", "Tara");
        String me = idOf("tara@mail.example");
        // Forty lines is more than one page, so the first load shows only the newest 30, msg 11 to
        // msg 40.
        for (int i = 1; i <= 40; i++) post("u1002", me, "msg " + i, 100 - i);
        Chat_Activity chat = openChat(main, me, "u1002", "Nadia Agency");
        RecyclerView list = chat.findViewById(R.id.chatListId);
        // The newest line proves the first page is in before the rows are counted.
        waitFor(() -> visibleTexts(chat).contains("msg 40"));
        // The header row, a day marker and the newest 30 lines.
        assertEquals(32, list.getAdapter().getItemCount());

        // Scrolling far up loads the older page: 32 rows grow to 43, which covers the ten older
        // lines plus one more row.
        list.scrollBy(0, -100_000);
        waitFor(() -> list.getAdapter().getItemCount() == 43);
        // A second scroll brings the oldest line on screen.
        list.scrollBy(0, -100_000);
        waitFor(() -> visibleTexts(chat).contains("msg 1"));
    }

    @Test
    public void dayMarkersAndBubbleTimes() {
        MainActivity main = signIn("uma@mail.example", "Uma");
        String me = idOf("uma@mail.example");
        // Yesterday at 21:05 in the default time zone, so the bubble time reads 9:05 PM and the
        // marker reads Yesterday.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.set(Calendar.HOUR_OF_DAY, 21);
        yesterday.set(Calendar.MINUTE, 5);
        // Posted straight into the chat area with an explicit time, because this row must fall on
        // the previous calendar day.
        state().chat.post("u1004", me, "TEXT", "Good night", null, yesterday.getTimeInMillis());
        post("u1004", me, "Good morning", 0);
        Chat_Activity chat = openChat(main, me, "u1004", "Mina Viewer");
        waitFor(() -> visibleTexts(chat).contains("Good morning"));
        List<String> texts = visibleTexts(chat);
        // Rows run marker, message, time, so the message's neighbours are checked by index.
        int night = texts.indexOf("Good night");
        assertEquals("Yesterday", texts.get(night - 1));
        assertEquals("9:05 PM", texts.get(night + 1));
        assertEquals("Today", texts.get(texts.indexOf("Good morning") - 1));
    }

    @Test
    public void openingMarksTheChatRead() {
        MainActivity main = signIn("vera@mail.example", "Vera");
        String me = idOf("vera@mail.example");
        post("u1002", me, "One", 2);
        post("u1002", me, "Two", 1);
        // Both seeded lines count as unread before the chat opens.
        assertEquals(2, state().chat.unread(me));
        openChat(main, me, "u1002", "Nadia Agency");
        // Opening the chat is enough to clear the count; nothing is sent.
        waitFor(() -> state().chat.unread(me) == 0);
    }
}
