package com.calbetro.zagolive.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image or a video into the phone's gallery.
 *
 * On Android 10 and above the file goes in through the MediaStore, which needs
 * no permission. Below that it is written to the public Pictures or Movies
 * folder, so WRITE_EXTERNAL_STORAGE has to be granted first.
 */
public final class MediaSaver {

    private static final String FOLDER = "Zago Live";

    private MediaSaver() {}

    /** {@code true} on Android 9 and below, where we must ask for storage access. */
    public static boolean needsPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public interface Done {
        void onDone(boolean saved);
    }

    /**
     * Fetch {@code url} and put it in the gallery. {@code isVideo} picks the
     * right MediaStore collection and mime type.
     */
    public static void save(Context context, String url, boolean isVideo, Done done) {
        // The application context keeps the background thread from holding on to the calling
        // activity.
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        // Network and disk work run off the main thread. The callback is always posted back to it,
        // with false for any exception.
        new Thread(() -> {
            boolean ok = false;
            try {
                ok = download(app, url, isVideo);
            } catch (Exception ignored) { }
            final boolean result = ok;
            main.post(() -> done.onDone(result));
        }).start();
    }

    private static boolean download(Context context, String url, boolean isVideo) throws Exception {
        final String name = System.currentTimeMillis()
                + (isVideo ? ".mp4" : ".jpg");
        final String mime = isVideo ? "video/mp4" : "image/jpeg";

        final HttpURLConnection conn =
                (HttpURLConnection) new URL(url).openConnection();
        // Waits up to 20 seconds to connect and 60 seconds between reads before the save fails.
        conn.setConnectTimeout(20_000);
        conn.setReadTimeout(60_000);
        // The API level picks the path: the MediaStore from Android 10, a plain file below it.
        try (InputStream in = conn.getInputStream()) {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? viaStore(context, in, name, mime, isVideo)
                    : viaFile(context, in, name, isVideo);
        } finally {
            conn.disconnect();
        }
    }

    private static boolean viaStore(Context context, InputStream in, String name,
                                    String mime, boolean isVideo) throws Exception {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, (isVideo
                ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES)
                + File.separator + FOLDER);
        // Pending until the bytes are actually in - the gallery never shows a half file.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        // Null when the MediaStore refuses the row; that is reported as not saved.
        final Uri target = cr.insert(isVideo
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) return false;
        try (OutputStream out = cr.openOutputStream(target)) {
            if (out == null) return false;
            copy(in, out);
        }
        // The values are cleared so the update changes only IS_PENDING, which makes the finished
        // item visible.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        cr.update(target, values, null, null);
        return true;
    }

    private static boolean viaFile(Context context, InputStream in, String name,
                                   boolean isVideo) throws Exception {
        // Movies or Pictures, then the app's own subfolder inside it.
        final File dir = new File(Environment.getExternalStoragePublicDirectory(
                isVideo ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES),
                FOLDER);
        // An existing folder is reused. This returns false only if the folder is missing and
        // cannot be created.
        if (!dir.exists() && !dir.mkdirs()) return false;
        final File out = new File(dir, name);
        try (OutputStream os = new FileOutputStream(out)) {
            copy(in, os);
        }
        // Below 10 the gallery does not see a new file until the MediaStore is told.
        MediaScannerConnection.scanFile(context,
                new String[]{out.getAbsolutePath()}, null, null);
        return true;
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        // Copies until read returns -1 at end of stream, or 0.
        final byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }
}
