/*
 * Has the host change room v1001's announcement and tag through the room's tools while a listener
 * peer watches. Each change is checked on screen and on the backend's room record. For the
 * announcement, the peer must also hear a ROOM signal. The tag sheet must list active tags such as
 * Games and leave out Retired.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import com.calbetro.zagolive.activity.Voice_room_Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.backend.Backend;
import stubs.backend.VoiceArea;

/** Job 109: the host edits the announcement and picks the room's tag from the active ones; others reload. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomInfoTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void theHostChangesAnnouncementAndTag() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        VoiceArea.Room r = room(backend, "v1001");
        VoicePeer mina = VoicePeer.enter(backend, "v1001", "u1004");
        chatReady(room);

        tool(room, "Announcement");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.announcementInputId)).setText("Acoustic night at nine");
        tap("Update");
        until(() -> text(room, R.id.announcementId).equals("Acoustic night at nine"));
        assertEquals("Acoustic night at nine", r.announcement);
        until(() -> mina.heard("\"sig\":\"ROOM\""));

        tool(room, "Tag");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        until(() -> find(sheet, "Games") != null);
        // Retired is not an active tag, so the sheet must not offer it.
        assertNull(find(sheet, "Retired"));
        tap(sheet, "Chat");
        // The room's tag is checked only after this second tap, Update.
        tap(sheet, "Update");
        until(() -> text(room, R.id.roomTagId).equals("Chat"));
        assertEquals("Chat", r.tag);
    }
}
