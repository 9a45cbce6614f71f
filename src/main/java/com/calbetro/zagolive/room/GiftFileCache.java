/*
 * Keeps downloaded gift files in a size-capped folder under the app cache directory, keyed by URL.
 * fetch answers from disk when it can. Otherwise it merges concurrent requests for the same URL
 * into one download on the urgent executor and posts finish to the main thread, which notifies
 * every waiter. prefetch downloads on a separate background executor and takes no callbacks. After
 * a successful download, trim deletes the oldest-touched files until the folder is at most 256
 * MiB; cached refreshes a file's timestamp, so eviction follows recent use.
 */
package com.calbetro.zagolive.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GiftFileCache {

    private static final String TAG = "GiftFileCache";

    private static final String CACHE_DIR = "gift_files";
    private static final long MAX_CACHE_BYTES = 256L * 1024 * 1024;
    private static final long MAX_FILE_BYTES = 60L * 1024 * 1024;
    private static final int CONNECT_TIMEOUT_MS = 8_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    public interface Callback {
        void onFile(File file);
        void onFailed();
    }

    /**
     * Volatile so the double-checked locking in get publishes a fully built instance.
     */
    private static volatile GiftFileCache instance;

    public static GiftFileCache get(Context context) {
        if (instance == null) {
            synchronized (GiftFileCache.class) {
                if (instance == null) {
                    instance = new GiftFileCache(context);
                }
            }
        }
        return instance;
    }

    /**
     * The application context, so the singleton never holds onto an Activity.
     */
    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Two single-thread executors, so queued prefetches never delay a download someone is waiting
     * for.
     */
    private final ExecutorService urgent = Executors.newSingleThreadExecutor();
    private final ExecutorService background =
            Executors.newSingleThreadExecutor();

    /**
     * Waiting callbacks per URL. The map has no locking and finish runs on the main thread, so
     * fetch must be called there too.
     */
    private final Map<String, List<Callback>> inFlight = new HashMap<>();

    private GiftFileCache(Context context) {
        this.app = context.getApplicationContext();
    }

    public File cached(String url) {
        if (url == null || url.isEmpty()) return null;
        File f = fileFor(url);
        // A zero-length file counts as missing.
        if (f.exists() && f.length() != 0) {
            // Touching the timestamp marks the file as recently used for trim.
            f.setLastModified(System.currentTimeMillis());
            return f;
        }
        return null;
    }

    public void fetch(String url, Callback cb) {
        File cached = cached(url);
        if (cached != null) {
            cb.onFile(cached);
            return;
        }

        if (url == null) {
            cb.onFailed();
            return;
        }
        // A repeat request for a URL already downloading just joins its waiters, so there is only
        // one download.
        List<Callback> waiters = inFlight.get(url);
        if (waiters != null) {
            waiters.add(cb);
            return;
        }
        waiters = new ArrayList<>();
        waiters.add(cb);
        inFlight.put(url, waiters);

        urgent.execute(() -> {
            File target = fileFor(url);
            // The file may have arrived through a prefetch on the other executor since the first
            // check.
            boolean ok = (target.exists() && target.length() > 0)
                    || download(url, target);
            if (ok) trim();
            final File result = ok ? target : null;
            main.post(() -> finish(url, result));
        });
    }

    public void prefetch(String url) {
        if (url == null || url.isEmpty()) return;
        if (cached(url) != null) return;
        background.execute(() -> {
            File target = fileFor(url);
            if (target.exists() && target.length() > 0) return;
            if (download(url, target)) trim();
        });
    }

    private void finish(String url, File result) {
        // Removing the entry means a later fetch for this URL starts fresh.
        List<Callback> waiters = inFlight.remove(url);
        if (waiters == null) return;
        for (Callback cb : waiters) {
            if (result != null) cb.onFile(result);
            else cb.onFailed();
        }
    }

    private boolean download(String url, File target) {
        // The thread id in the temp name keeps the urgent and background threads from writing the
        // same temp file.
        File tmp = new File(target.getAbsolutePath()
                + ".tmp" + Thread.currentThread().getId());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // This is -1 when the length is unknown, which passes the check and leaves the
            // streaming limit below to apply.
            long expected = conn.getContentLengthLong();
            if (expected > MAX_FILE_BYTES) {
                Log.w(TAG, "gift \u09ac\u09a1\u09cd\u09a1 \u09ac\u09a1\u09bc, cache \u0995\u09b0\u09b2\u09be\u09ae \u09a8\u09be: "
                        + expected + " \u2014 " + url);
                return false;
            }

            long written = 0;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    written += read;
                    // Enforced while streaming as well, because the header can be missing or
                    // wrong; the partial temp file is deleted in finally.
                    if (written > MAX_FILE_BYTES) {
                        Log.w(TAG, "gift \u09ac\u09a1\u09cd\u09a1 \u09ac\u09a1\u09bc (streaming), \u09a5\u09be\u09ae\u09be\u09b2\u09be\u09ae: "
                                + url);
                        return false;
                    }
                    out.write(buffer, 0, read);
                }
                out.flush();
                // Syncs the bytes to disk before the rename, so a complete-looking target is never
                // half-written.
                out.getFD().sync();
            }

            // The rename can fail when the other thread has already produced the target; that
            // still counts as success if the target is non-empty.
            if (!tmp.renameTo(target)) {
                if (!target.exists() || target.length() == 0) return false;
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "download \u09ac\u09cd\u09af\u09b0\u09cd\u09a5: " + url
                    + " \u2014 " + e.getMessage());
            return false;
        } finally {
            // Always runs; after a successful rename the temp file no longer exists.
            tmp.delete();
            if (conn != null) conn.disconnect();
        }
    }

    private void trim() {
        File dir = new File(app.getCacheDir(), CACHE_DIR);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;

        long total = 0;
        for (File f : files) total += f.length();
        if (total <= MAX_CACHE_BYTES) return;

        File[] sorted = Arrays.copyOf(files, files.length);
        // Oldest modification time first. For example, at 300 MiB, deleting a 30 MiB file leaves
        // 270 MiB, and then a 20 MiB file leaves 250 MiB, where eviction stops.
        Arrays.sort(sorted,
                Comparator.comparingLong(File::lastModified));
        for (File f : sorted) {
            if (total <= MAX_CACHE_BYTES) break;
            long len = f.length();
            // The total drops only when the delete actually succeeds.
            if (f.delete()) total -= len;
        }
    }

    private File fileFor(String url) {
        File dir = new File(app.getCacheDir(), CACHE_DIR);
        if (!dir.exists()) dir.mkdirs();
        // The name is the URL's hash in hex plus its length; for example, hash 1a2b on a
        // 42-character URL gives "1a2b_42".
        String key = Integer.toHexString(url.hashCode())
                + "_" + url.length();
        return new File(dir, key);
    }
}
