/*
 * Creates a second room owned by u1002 and brings that user in as a peer. The signed-in user u1004
 * then opens the room. Chat is checked both ways: text typed and sent in the app must reach the
 * peer, and a text from the peer must appear in the chat list. Once seated, the user's emoji must
 * show on their own seat at once and reach the peer as an EMOJI signal. An EMOJI signal from the
 * peer must show on seat 0.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.room.ChatMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Job 105: chat in a CalbeTro room, and emoji on the seats, both ways. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomChatTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void chatAndSeatEmojiReachTheOthers() {
        synchronized (backend.state()) {
            // The test then enters "v1002", relying on the backend to give this second room that
            // id.
            backend.state().voice.create(backend.state().user("u1002"), "Nadia's Talk", 8, null);
        }
        VoicePeer nadia = VoicePeer.enter(backend, "v1002", "u1002");
        Voice_room_Activity room = open(signIn("mina@mail.example", "Mina Viewer"), "v1002");
        chatReady(room);
        RecyclerView chat = room.findViewById(R.id.chatListId);

        ((EditText) room.findViewById(R.id.chatInputId)).setText("hello party");
        room.findViewById(R.id.chatSendId).performClick();
        until(() -> nadia.heard("hello party"));
        nadia.say(ChatMessage.text("welcome Mina", null));
        until(() -> shows(chat, "welcome Mina"));

        // Seated, an emoji shows on the own seat and on everyone's phone.
        tapSeat(room, 1);
        until(() -> seat(room, 1).equals("Mina Viewer"));
        room.findViewById(R.id.emojiBtnId).performClick();
        tapWhenShown("Laugh");
        // Checked without waiting: the own seat's animation is shown before anything goes over the
        // network.
        assertEquals(View.VISIBLE, seats(room).getChildAt(1).findViewById(R.id.seat_emoji_anim).getVisibility());
        until(() -> nadia.heard("\"sig\":\"EMOJI:") && nadia.heard("emoji/laugh.png"));
        // The peer's signal carries a full URL under the backend's uploads/emoji path. It shows on
        // seat 0, where the room's creator sits.
        nadia.say(ChatMessage.signal("EMOJI:" + backend.baseUrl() + "uploads/emoji/cry.png", null));
        until(() -> seats(room).getChildAt(0).findViewById(R.id.seat_emoji_anim).getVisibility() == View.VISIBLE);
    }
}
