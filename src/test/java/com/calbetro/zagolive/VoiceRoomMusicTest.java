/*
 * Imports a track into the host's music sheet and plays it, using Robolectric shadows. The content
 * resolver serves 2048 zero bytes for a picked content URI, and the picker's intent gets that URI
 * back as its result. The track shows as Imported Audio, is saved once in the playlist and is
 * copied under the app's files. A duration is then set for the copy so the seek bar has a length;
 * play must move the bar and pause must hold it still.
 */
package com.calbetro.zagolive;

import static com.calbetro.zagolive.AppHarness.*;
import static com.calbetro.zagolive.VoiceRooms.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.utils.MusicPlaylistManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import stubs.backend.Backend;

/** Job 106: a file from the phone joins the playlist and plays into the room; pause holds it. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRoomMusicTest {

    private static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = backend();
    }

    @Test
    public void anImportedTrackPlaysAndPauses() {
        Voice_room_Activity room = open(signIn("rafi@mail.example", "Rafi Host"), "v1001");
        until(() -> seat(room, 0).equals("Rafi Host"));
        tool(room, "Music");
        Dialog sheet = ShadowDialog.getLatestDialog();

        // The document picker gives back a file the phone holds.
        Uri picked = Uri.parse("content://com.example.files/song");
        // Registering the stream lets the app read the picked URI through the shadow resolver.
        shadowOf(room.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(new byte[2048]));
        sheet.findViewById(R.id.btnBrowseFiles).performClick();
        ShadowActivity shadow = shadowOf(room);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        until(() -> shows(sheet.findViewById(R.id.playlistRecyclerId), "Imported Audio"));
        assertEquals(1, MusicPlaylistManager.loadPlaylist(room).size());
        // The copy's path is read back so metadata can be keyed to it, taking the first file in
        // the directory.
        File copy = new File(room.getFilesDir(), "app_saved_music").listFiles()[0];
        // 180000 ms, three minutes, is the value the seek bar's max must reach.
        ShadowMediaMetadataRetriever.addMetadata(copy.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "180000");

        tap(sheet.getWindow().getDecorView(), "Imported Audio");
        SeekBar seek = sheet.findViewById(R.id.musicSeekId);
        until(() -> seek.getMax() == 180000 && seek.getProgress() > 1000);
        assertEquals("Imported Audio", ((TextView) sheet.findViewById(R.id.nowPlayingId)).getText().toString());

        // Paused, the track holds its place.
        sheet.findViewById(R.id.btnPlayPauseCircle).performClick();
        // An 1100 ms idle comes before the reading, so progress made up to the pause is counted;
        // the next 3 s must then add none.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        int held = seek.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(held, seek.getProgress());
    }
}
