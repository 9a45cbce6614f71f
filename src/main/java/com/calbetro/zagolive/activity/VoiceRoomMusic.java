/*
 * Plays tracks into the voice room while the user holds a seat, through the audio-mixing calls on
 * the activity's media object. show() builds a sheet with the saved playlist and the device's
 * tracks, and its taps run through add, play, remove, toggle and step. Those methods keep
 * `current` and `paused` and call refresh to redraw the sheet. The playlist is loaded on the first
 * show and saved through MusicPlaylistManager after each change, so onPicked drops a file until
 * show has run once. A one-second tick on the main looper moves the seek bar while the sheet is
 * open.
 */
package com.calbetro.zagolive.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.adaptar.LocalMusicAdapter;
import com.calbetro.zagolive.adaptar.PlaylistAdapter;
import com.calbetro.zagolive.model.MusicItem;
import com.calbetro.zagolive.utils.MusicPlaylistManager;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Music into the room from a seat: the saved playlist (imported files and tracks copied from the
 * device), the device's tracks, play and pause, next and previous, seek and volume. The track is
 * mixed into what the room hears through VoiceMedia.
 */
class VoiceRoomMusic {

    private final Voice_room_Activity activity;
    /**
     * Posts the tick on the UI thread, because the tick writes to the seek bar.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null until the first show(); after that the same list is kept across sheets, so in-memory
     * edits survive closing and reopening.
     */
    private List<MusicItem> playlist;
    /**
     * The item last passed to startAudioMixing, or null when nothing is loaded; `paused` only
     * means something while this is non-null.
     */
    private MusicItem current;
    private boolean paused;
    /**
     * Null until show() runs, which makes refresh a no-op; the view fields below belong to the
     * most recent sheet.
     */
    private BottomSheetDialog sheet;
    private PlaylistAdapter playlistAdapter;
    private LocalMusicAdapter localAdapter;
    private SeekBar seek;
    private TextView nowPlaying;
    private ImageView playPause;
    private View empty;

    VoiceRoomMusic(Voice_room_Activity activity) {
        this.activity = activity;
    }

    void show() {
        // Music needs a seat, so without one the user only gets a toast.
        if (activity.mySeat() == null) {
            activity.toast(activity.getString(R.string.music_take_seat));
            return;
        }
        if (playlist == null) playlist = MusicPlaylistManager.loadPlaylist(activity);
        sheet = activity.tools.sheet(R.layout.bottom_sheet_play_music);
        RecyclerView list = sheet.findViewById(R.id.playlistRecyclerId);
        RecyclerView local = sheet.findViewById(R.id.localMusicRecyclerId);
        list.setLayoutManager(new LinearLayoutManager(activity));
        local.setLayoutManager(new LinearLayoutManager(activity));
        playlistAdapter = new PlaylistAdapter(activity, new PlaylistAdapter.OnPlaylistItemClickListener() {
            @Override public void onTrackClick(MusicItem music, int position) { play(music); }
            // A long press on a playlist row removes the track and deletes its copied file.
            @Override public void onTrackLongClick(MusicItem music, int position) { remove(music); }
        });
        localAdapter = new LocalMusicAdapter(activity, new LocalMusicAdapter.OnLocalMusicClickListener() {
            // Plays the playlist copy that add returns (new or already there by title), not the
            // device path.
            @Override public void onTrackClick(MusicItem track, int position) { play(add(track)); }
            @Override public void onAddClick(MusicItem track, int position) { add(track); }
        });
        list.setAdapter(playlistAdapter);
        local.setAdapter(localAdapter);
        empty = sheet.findViewById(R.id.playlistEmptyId);
        seek = sheet.findViewById(R.id.musicSeekId);
        nowPlaying = sheet.findViewById(R.id.nowPlayingId);
        playPause = sheet.findViewById(R.id.btnPlayPauseCircle);

        sheet.findViewById(R.id.btnBackMusic).setOnClickListener(v -> sheet.dismiss());
        sheet.findViewById(R.id.btnTabPlaylist).setOnClickListener(v -> {
            list.setVisibility(View.VISIBLE);
            local.setVisibility(View.GONE);
            refresh();
        });
        sheet.findViewById(R.id.btnTabLocal).setOnClickListener(v -> {
            list.setVisibility(View.GONE);
            // The empty view describes only the playlist, so it is hidden on the device tab.
            empty.setVisibility(View.GONE);
            local.setVisibility(View.VISIBLE);
            loadLocal();
        });
        // Both the browse button and the empty-state button open the system picker filtered to
        // audio MIME types.
        View.OnClickListener browse = v -> activity.musicPicker.launch(new String[] {"audio/*"});
        sheet.findViewById(R.id.btnBrowseFiles).setOnClickListener(browse);
        sheet.findViewById(R.id.btnAddMusicFromEmpty).setOnClickListener(browse);
        playPause.setOnClickListener(v -> toggle());
        sheet.findViewById(R.id.btnNextTrack).setOnClickListener(v -> step(1));
        sheet.findViewById(R.id.btnPrevTrack).setOnClickListener(v -> step(-1));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                // The fromUser check stops the tick's own setProgress calls from seeking the track
                // back to where it already is.
                if (fromUser && current != null) activity.media.setAudioMixingPosition(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        ((SeekBar) sheet.findViewById(R.id.musicVolumeId)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean fromUser) {
                if (fromUser) activity.media.adjustAudioMixingVolume(progress);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        // Without removing the callback here, tick would keep reposting itself after the sheet is
        // gone.
        sheet.setOnDismissListener(d -> main.removeCallbacks(tick));
        refresh();
        sheet.show();
        // Starts the loop; tick reposts itself every 1000 ms from then on.
        main.post(tick);
    }

    /** The picked file, copied into the app, joins the playlist. */
    void onPicked(Uri uri) {
        // A null playlist means show() never ran, so the pick is dropped.
        if (uri == null || playlist == null) return;
        MusicItem item = MusicPlaylistManager.copyUriToAppInternalStorage(activity, uri);
        if (item == null) return;
        playlist.add(item);
        MusicPlaylistManager.savePlaylist(activity, playlist);
        refresh();
    }

    /** A device track, copied into the app, joins the playlist. */
    private MusicItem add(MusicItem track) {
        // Duplicates are matched by title alone: a second device file named "Intro" returns the
        // existing "Intro" entry and is not copied.
        for (MusicItem m : playlist) if (m.getTitle().equals(track.getTitle())) return m;
        // The id comes from the current time in ms, and the duration is stored as 0.
        MusicItem m = new MusicItem(System.currentTimeMillis(), track.getTitle(), track.getArtist(),
                MusicPlaylistManager.copyToAppInternalStorage(activity, track.getPath(), track.getTitle()), 0);
        m.setAddedToPlaylist(true);
        // Also flags the device row, so the local list shows it as added after
        // notifyDataSetChanged.
        track.setAddedToPlaylist(true);
        playlist.add(m);
        MusicPlaylistManager.savePlaylist(activity, playlist);
        localAdapter.notifyDataSetChanged();
        refresh();
        return m;
    }

    private void remove(MusicItem m) {
        // Stops mixing before the file is removed and deleted, so no track is left playing from a
        // deleted file.
        if (m == current) stop();
        playlist.remove(m);
        MusicPlaylistManager.deleteInternalCopy(m.getPath());
        MusicPlaylistManager.savePlaylist(activity, playlist);
        refresh();
    }

    private void play(MusicItem m) {
        // Clears the old item's flag, so at most one item is marked playing.
        if (current != null) current.setPlaying(false);
        current = m;
        paused = false;
        m.setPlaying(true);
        activity.media.startAudioMixing(m.getPath(), false, 1);
        refresh();
    }

    private void toggle() {
        // With nothing loaded, play/pause starts the first playlist track; on an empty playlist it
        // does nothing.
        if (current == null) {
            if (!playlist.isEmpty()) play(playlist.get(0));
            return;
        }
        if (paused) activity.media.resumeAudioMixing();
        else activity.media.pauseAudioMixing();
        // Flips after the media call and mirrors the new state onto the item's playing flag.
        paused = !paused;
        current.setPlaying(!paused);
        refresh();
    }

    private void step(int by) {
        if (playlist.isEmpty()) return;
        // floorMod wraps both ways: with 3 tracks and current at 0, step(-1) gives index 2; with
        // no current, step(1) gives floorMod(0,3)=0.
        int at = current != null ? playlist.indexOf(current) : -1;
        play(playlist.get(Math.floorMod(at + by, playlist.size())));
    }

    /** The music stops (leaving the room, or its track taken off the playlist). */
    void stop() {
        // Calling stop with nothing loaded does nothing; `paused` is left as it is and reset by
        // the next play.
        if (current == null) return;
        current.setPlaying(false);
        current = null;
        // media is checked for null, since stop also runs when leaving the room.
        if (activity.media != null) activity.media.stopAudioMixing();
        refresh();
    }

    private void refresh() {
        if (sheet == null) return;
        playlistAdapter.setPlaylist(playlist);
        empty.setVisibility(playlist.isEmpty() ? View.VISIBLE : View.GONE);
        nowPlaying.setText(current != null ? current.getTitle() : activity.getString(R.string.no_music_playing));
        // A playing, unpaused track shows the mute image; otherwise the play icon shows.
        playPause.setImageResource(current != null && !paused ? R.drawable.mute_image : R.drawable.ic_play_circle_orange);
    }

    /** The device's music, once it may be read. */
    private void loadLocal() {
        // API 33 and up reads audio with READ_MEDIA_AUDIO; older versions need
        // READ_EXTERNAL_STORAGE.
        String read = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(activity, read) != PackageManager.PERMISSION_GRANTED) {
            // Without the permission it asks (request code 0) and returns without querying,
            // leaving the list as it was.
            ActivityCompat.requestPermissions(activity, new String[] {read}, 0);
            return;
        }
        List<MusicItem> tracks = new ArrayList<>();
        String[] columns = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION};
        // Only rows flagged as music, ordered by title; try-with-resources closes the cursor, and
        // a null cursor leaves the list empty.
        try (Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE)) {
            while (c != null && c.moveToNext()) {
                // The getter indices follow the order of `columns`: id, title, artist, file path,
                // duration.
                MusicItem m = new MusicItem(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getLong(4));
                // Marks a device track as added when a playlist entry has the same title, the same
                // rule add uses.
                for (MusicItem p : playlist) if (p.getTitle().equals(m.getTitle())) m.setAddedToPlaylist(true);
                tracks.add(m);
            }
        }
        localAdapter.setLocalTracks(tracks);
    }

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (current != null) {
                // The max is reset on every tick, so the bar tracks whichever track is currently
                // mixing.
                seek.setMax(activity.media.getAudioMixingDuration());
                seek.setProgress(activity.media.getAudioMixingCurrentPosition());
            }
            main.postDelayed(this, 1000);
        }
    };
}
