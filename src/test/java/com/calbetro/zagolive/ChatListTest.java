/*
 * Tests the chat tab against the backend stub. Static helpers sign a user in, post backdated
 * messages straight into the backend's chat area and attach the tab fragment to Main; other chat
 * tests reuse them. Each test signs in a different seeded user, so one test's posted messages
 * don't show up in another's list.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.OfficialInboxActivity;
import com.calbetro.zagolive.fragment.Chat_Fragment;
import com.calbetro.zagolive.network.AuthRepository;
import com.calbetro.zagolive.network.ChatRepository;
import com.calbetro.zagolive.network.model.ApiModels;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.Backend;
import stubs.backend.State;

/**
 * Job 52: the chat tab lists the official rows above the conversations, newest first with their
 * time labels; job 53: the unread count; job 54: an official channel lists its messages and is
 * marked read.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    /**
     * Signs a user in (a new one, or a seeded one by its email) and returns Main. The app keeps
     * its session across the tests of a class, so an earlier test's user is logged out first.
     */
    static MainActivity signIn(String email, String name) {
        // The one-element array lets the callback record that the logout finished; waitFor polls
        // it before sign-in starts, so no earlier session is still live when the account is
        // picked.
        boolean[] out = {false};
        new AuthRepository(RuntimeEnvironment.getApplication()).logout(() -> out[0] = true);
        waitFor(() -> out[0]);
        SignInTest.pickGoogleAccount(launch(), email, name);
        return follow(MainActivity.class);
    }

    static State state() {
        try {
            // backend() declares a checked exception; wrapping it in AssertionError lets callers
            // use state() inside lambdas and fail the test if the backend can't be reached.
            return backend().state();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String idOf(String email) {
        return state().userByEmail(email).id;
    }

    /** A message from one user to another, sent minutesAgo minutes ago. */
    static void post(String from, String to, String text, long minutesAgo) {
        // Backdates the timestamp: 180 minutes gives now minus 10,800,000 ms, which the list
        // labels "3h ago"; text messages carry no media URL.
        state().chat.post(from, to, "TEXT", text, null, System.currentTimeMillis() - minutesAgo * 60_000);
    }

    /** Shows the chat tab on Main, as the bottom bar would, and returns its list. */
    static RecyclerView chatTab(MainActivity main) {
        // A fresh fragment is committed over the content view with commitNow, so its view exists
        // before requireView is called.
        Chat_Fragment tab = new Chat_Fragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        return tab.requireView().findViewById(R.id.chatListId);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void officialRowsThenConversationsNewestFirst() {
        MainActivity main = signIn("lina@mail.example", "Lina");
        String lina = idOf("lina@mail.example");
        post("u1003", lina, "Need diamonds?", 180);
        post("u1001", lina, "Hi Lina", 5);
        RecyclerView list = chatTab(main);
        // Five rows means the three official rows plus the two posted conversations; also waiting
        // for the first preview ensures the official data has loaded, not just the rows.
        waitFor(() -> list.getChildCount() == 5
                && text(list.getChildAt(0), R.id.officialPreviewId).equals("Safety tip"));

        View system = list.getChildAt(0);
        assertEquals("System message", text(system, R.id.officialNameId));
        assertEquals("05/05", text(system, R.id.officialDateId));
        assertEquals("2", text(system, R.id.officialUnreadId));
        assertEquals("No messages yet", text(list.getChildAt(2), R.id.officialPreviewId));
        // The message from 5 minutes ago is newer than the one from 180 minutes ago, so it sorts
        // first, at index 3.
        View rafi = list.getChildAt(3);
        assertEquals("Rafi Host", text(rafi, R.id.convNameId));
        assertEquals("Hi Lina", text(rafi, R.id.convLastMessageId));
        assertEquals("5m ago", text(rafi, R.id.convTimeId));
        assertEquals("1", text(rafi, R.id.convUnreadId));
        assertEquals("Karim Seller", text(list.getChildAt(4), R.id.convNameId));
        assertEquals("3h ago", text(list.getChildAt(4), R.id.convTimeId));
    }

    @Test
    public void unreadCountsMessagesNotReadYet() {
        MainActivity main = signIn("omar@mail.example", "Omar");
        String omar = idOf("omar@mail.example");
        post("u1001", omar, "Hello", 3);
        post("u1001", omar, "Are you there?", 2);
        post("u1003", omar, "Diamonds here", 1);
        // The -1 marks that no answer has arrived; onError leaves it, so a failure shows up as a
        // wait timeout. Three unread messages from two senders must give 3.
        int[] unread = {-1};
        new ChatRepository(main).unread(new ChatRepository.Result<ApiModels.UnreadResponse>() {
            @Override public void onSuccess(ApiModels.UnreadResponse data) { unread[0] = data.unread; }
            @Override public void onError(String message) { }
        });
        waitFor(() -> unread[0] == 3);
    }

    @Test
    public void officialChannelListsNewestFirstAndIsMarkedRead() {
        MainActivity main = signIn("sami@mail.example", "Sami");
        RecyclerView list = chatTab(main);
        // Three rows appear for this user, with no conversations posted; the first official row
        // starts with 2 unread.
        waitFor(() -> list.getChildCount() == 3 && text(list.getChildAt(0), R.id.officialUnreadId).equals("2"));
        list.getChildAt(0).performClick();
        // The badge must hide on the tab itself once the row is tapped, before the inbox screen is
        // followed.
        waitFor(() -> list.getChildAt(0).findViewById(R.id.officialUnreadId).getVisibility() == View.GONE);

        OfficialInboxActivity inbox = follow(OfficialInboxActivity.class);
        RecyclerView messages = inbox.findViewById(R.id.officialListId);
        waitFor(() -> messages.getChildCount() == 2);
        assertEquals("System message", text(inbox.getWindow().getDecorView(), R.id.officialTitleId));
        assertEquals("Safety tip", text(messages.getChildAt(0), R.id.officialMsgTitleId));
        assertEquals("Welcome", text(messages.getChildAt(1), R.id.officialMsgTitleId));
        String sami = idOf("sami@mail.example");
        // The read mark is checked on the server, keyed by user id, and polled under the state's
        // lock.
        waitFor(() -> {
            synchronized (backend.state()) {
                return backend.state().official.readAt.containsKey(sami);
            }
        });
    }
}
