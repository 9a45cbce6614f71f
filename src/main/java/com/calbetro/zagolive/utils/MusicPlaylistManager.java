/*
 * Keeps a room's music playlist and the private audio copies it points to. The list of MusicItem
 * is stored as one JSON string in SharedPreferences and read back with Gson. Audio from a file
 * path or a content Uri is copied into a folder under the app's files directory, and the copy's
 * absolute path is what goes into a MusicItem. deleteInternalCopy removes only files whose path
 * contains that folder name, so paths that were never copied are left untouched. Every method
 * catches its own errors and falls back to an empty list, the original path or null instead of
 * throwing.
 */
package com.calbetro.zagolive.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.calbetro.zagolive.model.MusicItem;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class MusicPlaylistManager {

    private static final String PREF_NAME = "room_music_playlist_pref";
    private static final String KEY_PLAYLIST = "saved_playlist_json";
    private static final String FOLDER_NAME = "app_saved_music";

    /**
     * Never returns null. A null context, a missing key, an empty string or unreadable JSON each
     * yield a new empty, mutable list.
     */
    public static List<MusicItem> loadPlaylist(Context context) {
        if (context == null) return new ArrayList<>();
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_PLAYLIST, null);
        if (json == null || json.isEmpty()) return new ArrayList<>();
        try {
            Type type = new TypeToken<ArrayList<MusicItem>>(){}.getType();
            List<MusicItem> list = new Gson().fromJson(json, type);
            // Gson returns null when the stored JSON is the literal null, hence the extra check.
            return list != null ? list : new ArrayList<>();
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    public static void savePlaylist(Context context, List<MusicItem> list) {
        if (context == null) return;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // A null list is stored as "[]", so loadPlaylist later reads it as empty rather than
        // failing.
        String json = new Gson().toJson(list != null ? list : new ArrayList<>());
        // apply() writes asynchronously, so the method returns before the data reaches disk.
        prefs.edit().putString(KEY_PLAYLIST, json).apply();
    }

    /**
     * Any failure, including a missing source file, returns sourcePath unchanged, so the caller
     * always gets a path it can use.
     */
    public static String copyToAppInternalStorage(Context context, String sourcePath, String title) {
        if (context == null || sourcePath == null) return sourcePath;
        try {
            File sourceFile = new File(sourcePath);
            if (!sourceFile.exists()) return sourcePath;

            File musicDir = new File(context.getFilesDir(), FOLDER_NAME);
            if (!musicDir.exists()) musicDir.mkdirs();

            String extension = ".mp3";
            int dotIndex = sourcePath.lastIndexOf('.');
            // The extension is taken from the last dot in the whole path, for example
            // "/music/song.ogg" gives ".ogg"; with no dot it stays ".mp3".
            if (dotIndex >= 0) extension = sourcePath.substring(dotIndex);

            // The title is sanitised and the extension appended, for example "My Song!" becomes
            // "My_Song_.ogg"; a null title falls back to a timestamp name.
            String safeName = (title != null ? title.replaceAll("[^a-zA-Z0-9.-]", "_") : "music_" + System.currentTimeMillis()) + extension;
            File destFile = new File(musicDir, safeName);

            // A non-empty file already at that name is returned as the copy without reading the
            // source again; an empty one is overwritten.
            if (destFile.exists() && destFile.length() > 0) {
                return destFile.getAbsolutePath();
            }

            try (FileInputStream in = new FileInputStream(sourceFile);
                 FileOutputStream out = new FileOutputStream(destFile)) {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return destFile.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return sourcePath;
        }
    }

    /**
     * Returns a MusicItem for the new private copy, or null when the context or Uri is null or the
     * copy fails.
     */
    public static MusicItem copyUriToAppInternalStorage(Context context, Uri uri) {
        if (context == null || uri == null) return null;
        try {
            // These defaults apply when the provider reports no display name; a failed query is
            // ignored and they stay in force.
            String fileName = "imported_" + System.currentTimeMillis() + ".mp3";
            String title = "Imported Audio";

            try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex != -1) {
                        String name = cursor.getString(nameIndex);
                        if (name != null && !name.isEmpty()) {
                            fileName = name;
                            // Only the last extension is removed, so "track.final.mp3" gives the
                            // title "track.final".
                            title = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
                        }
                    }
                }
            } catch (Exception ignored) {}

            File musicDir = new File(context.getFilesDir(), FOLDER_NAME);
            if (!musicDir.exists()) musicDir.mkdirs();

            // For example "My Song (1).mp3" becomes "My_Song__1_.mp3".
            String safeFileName = fileName.replaceAll("[^a-zA-Z0-9.-]", "_");
            File destFile = new File(musicDir, safeFileName);
            // This import never overwrites an existing file; it prefixes a counter instead, trying
            // "1_x.mp3", then "2_x.mp3" and so on.
            for (int i = 1; destFile.exists(); i++) {
                destFile = new File(musicDir, i + "_" + safeFileName);
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(destFile)) {
                if (in == null) return null;
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }

            // The duration stays 0 when the metadata is missing or unreadable; the import still
            // succeeds.
            long durationMs = 0;
            try {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(destFile.getAbsolutePath());
                    String durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (durStr != null) durationMs = Long.parseLong(durStr);
                } finally {
                    retriever.release();
                }
            } catch (Exception ignored) {}

            MusicItem item = new MusicItem(System.currentTimeMillis(), title, "Custom Imported", destFile.getAbsolutePath(), durationMs);
            // The item comes back already flagged as added to the playlist, but it is not saved;
            // the caller must still call savePlaylist.
            item.setAddedToPlaylist(true);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteInternalCopy(String filePath) {
        if (filePath == null) return;
        try {
            File file = new File(filePath);
            // The folder-name substring check limits deletion to the private copies, and the
            // result of delete() is ignored.
            if (file.exists() && filePath.contains(FOLDER_NAME)) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
