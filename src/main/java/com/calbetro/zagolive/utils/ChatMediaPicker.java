/*
 * Lets a chat screen pick one photo or video and hand it on as a cache file. The constructor
 * registers the picker launcher with the caller. pick() records the kind and launches the picker,
 * and the returned Uri goes to copy(). copy() hands the stream copy to a new worker thread, and
 * the result or the error is posted back to the main thread through the Handler. The wantVideo
 * field links pick() to the later result.
 */
package com.calbetro.zagolive.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;

import androidx.activity.result.ActivityResultCaller;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Picks a photo (or video) for chat via the Android Photo Picker — no storage
 * permission needed — and copies it into the app cache so it can be uploaded
 * as a real file.
 */
public class ChatMediaPicker {

    public interface Callback {
        void onPicked(File file, boolean isVideo, String mime);
        void onError(String message);
    }

    private final Context context;
    private final ActivityResultLauncher<PickVisualMediaRequest> launcher;
    private final Callback callback;
    private boolean wantVideo;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ChatMediaPicker(@NonNull Context context,
                           @NonNull ActivityResultCaller caller,
                           @NonNull Callback callback) {
        // The application context is kept, so the worker thread never holds on to the activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
        // Because registerForActivityResult is called here, an instance must be built before the
        // caller reaches STARTED, for example while an activity is being created.
        this.launcher = caller.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(), this::copy);
    }

    public void pick(boolean video) {
        // wantVideo is read only when the result arrives, so a second pick before the first
        // returns changes the kind used for both.
        wantVideo = video;
        launcher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(video ? ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE
                        : ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    private void copy(Uri uri) {
        // A null Uri means the user closed the picker, and in that case no callback fires.
        if (uri == null) return;
        // The copy runs off the main thread; callbacks are posted back to it.
        final boolean video = wantVideo;
        new Thread(() -> copyFile(uri, video)).start();
    }

    private void copyFile(Uri uri, boolean video) {
        try {
            ContentResolver cr = context.getContentResolver();
            String name = nameOf(cr, uri, video);
            // The millisecond prefix keeps repeated picks apart, so one time value followed by
            // "-photo.jpg" differs from the next.
            File out = new File(context.getCacheDir(), System.currentTimeMillis() + "-" + name);
            try (InputStream in = cr.openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                // A null stream reports an error and returns without calling onPicked.
                if (in == null) { main.post(() -> callback.onError("Could not read that file")); return; }
                byte[] buf = new byte[8192];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            }
            String mime = cr.getType(uri);
            // A missing MIME type defaults to video/mp4 or image/jpeg, matching the kind that was
            // picked.
            if (mime == null || mime.isEmpty()) mime = video ? "video/mp4" : "image/jpeg";
            final String type = mime;
            main.post(() -> callback.onPicked(out, video, type));
        } catch (Exception e) {
            // Any failure reports the same message.
            main.post(() -> callback.onError("Could not read that file"));
        }
    }

    private String nameOf(@NonNull ContentResolver cr, @NonNull Uri uri, boolean video) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                // getColumnIndex returns -1 when the provider has no display-name column.
                int i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (i >= 0) {
                    String n = c.getString(i);
                    // Only a name with a dot, so one likely to carry an extension, is kept;
                    // otherwise the generic name for the kind is used.
                    if (n != null && n.contains(".")) return n;
                }
            }
        } catch (Exception ignored) {
        }
        return video ? "video.mp4" : "photo.jpg";
    }
}
