package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import com.calbetro.zagolive.activity.DeepLinkActivity;
import com.calbetro.zagolive.activity.MainActivity;
import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/** Job 98: a room link joins the party room to listen: its seats show, the user is in it on the backend and in its media channel as a listener. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomJoinTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void aRoomLinkJoinsTheRoomToListen() {
        MainActivity main = signIn("mina@mail.example", "Mina Viewer");
        VoicePeer rafi = VoicePeer.enter(backend, "v1001", "u1001");
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share.site.example/?vr=v1001"))
                .setClass(main, DeepLinkActivity.class));
        Voice_room_Activity room = entered();
        assertEquals("Rafi's Evening Room", text(room, R.id.roomNameId));
        until(() -> seat(room, 0).equals("Rafi Host"));
        assertEquals("2", seat(room, 1));
        // In the room on the backend and in its media channel, as a listener the host can't see.
        assertTrue(room(backend, "v1001").online.contains("u1004"));
        until(() -> VoiceRooms.members("agora/voice_v1001").contains("1004"));
        assertFalse(rafi.events.contains("userJoined 1004"));
        rafi.leave();
    }
}
