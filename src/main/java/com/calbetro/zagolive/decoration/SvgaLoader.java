/*
 * Loads SVGA animations for views. One worker thread downloads each file into an app-cache folder
 * and decodes it with SVGAParser, and results are delivered on the main thread. Concurrent
 * requests for one URL are gathered in inFlight: the first call starts the work, later callers are
 * appended, and finish() removes the list and notifies each entry once. Decoded entities go into a
 * size-bounded LruCache, raw bytes stay on disk, and decoding is skipped when free heap is low.
 * onTrimMemory lets the owner shrink the memory cache under system pressure.
 */
package com.calbetro.zagolive.decoration;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import com.opensource.svgaplayer.SVGAParser;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SVGA লাইফসাইকেল ম্যানেজার।
 * ── ডাউনলোড + পার্স একটা worker thread-এ।
 * ── একই url-এ যদি ১০ জন যায়, হয় ১ বার ডাউনলোড।
 * ── RAM-এ LRU cache (decode করা entity)।
 * ── ডিস্কে cache (raw bytes)।
 */
public final class SvgaLoader {

    private static final String TAG = "SvgaLoader";
    private static final String CACHE_DIR = "svga";
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 20000;
    private static final long MIN_FREE_HEAP_BYTES = 24L * 1024 * 1024;  // ✅ কম থাকলে decode করবে না
    /**
     * Files of 3 MB or more are decoded and delivered but not kept in the memory cache.
     */
    private static final int MAX_CACHEABLE_BYTES = 3 * 1024 * 1024;     // ✅ বড় ফাইল RAM-এ রাখবে না


    public interface Callback {
        void onReady(SVGAVideoEntity entity);
        void onFailed();
    }

    /**
     * volatile, so the double-checked get() never sees a partly built instance.
     */
    private static volatile SvgaLoader instance;

    private final Context app;
    private final SVGAParser parser;
    private final LruCache<String, SVGAVideoEntity> memory;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Keyed by URL, with an entry only while a load runs; finish(), always posted to the main
     * thread, removes it.
     */
    private final Map<String, List<Callback>> inFlight = new HashMap<>();

    private SvgaLoader(Context ctx) {
        this.app = ctx.getApplicationContext();
        this.parser = new SVGAParser(app);
        // The budget is in KB: a sixteenth of the max heap, capped at 16384 KB. For example, a 128
        // MB heap gives 8192 KB, and a 512 MB heap is capped at 16384 KB.
        int maxKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 16);
        this.memory = new LruCache<String, SVGAVideoEntity>(Math.min(maxKb, 16 * 1024)) {  // cap 16MB

            @Override
            protected int sizeOf(String key, SVGAVideoEntity v) {
                //noinspection ConstantConditions
                double w = v.getVideoSize().getWidth();
                double h = v.getVideoSize().getHeight();
                // Estimates the ARGB bytes of one frame, with a floor of 64 KB. For example,
                // 300x300 gives 360000 bytes and counts as 351 KB, while 100x100 (40000 bytes)
                // counts as 64 KB.
                int bytes = (int) Math.max(w * h * 4, 64 * 1024);
                return bytes / 1024;
            }

        };
    }


    public static SvgaLoader get(Context ctx) {
        if (instance == null) {
            synchronized (SvgaLoader.class) {
                if (instance == null) instance = new SvgaLoader(ctx);
            }
        }
        return instance;
    }

    // ───────────────────────── Public API ─────────────────────────

    /** শুধু RAM cache থেকে; না থাকলে null। */
    public SVGAVideoEntity fromMemory(String url) {
        return memory.get(url);
    }

    /** async লোড, ready হলে main thread-এ Callback ফায়ার হবে। */
    public void load(String url, Callback cb) {
        SVGAVideoEntity cached = memory.get(url);
        if (cached != null) {
            // Even a cache hit is posted rather than called directly, so every callback runs after
            // load() returns.
            main.post(() -> cb.onReady(cached));
            return;
        }

        // ইতিমধ্যেই এক্টিভ ডাউনলোড চলছে?
        List<Callback> list = inFlight.get(url);
        if (list != null) {
            list.add(cb);
            return;
        }
        list = new ArrayList<>();
        list.add(cb);
        inFlight.put(url, list);

        worker.execute(() -> {
            File f = cacheFileFor(url);
            // && binds tighter than ||, so a non-empty cached file is used as it is; otherwise
            // download() must succeed.
            boolean ok = f.exists() && f.length() != 0 || download(url, f);
            if (!ok) {
                main.post(() -> finish(url, null));
                return;
            }
            decode(url, f);
        });
    }

    /** prefetch only — কোনো ক্যালব্যাক নেই */
    public void prefetch(String url) {
        if (url == null || !isSvga(url)) return;
        if (memory.get(url) != null) return;
        worker.execute(() -> {
            File f = cacheFileFor(url);
            if (!f.exists() || f.length() == 0) download(url, f);
        });
    }

    public static boolean isSvga(String url) {
        if (url == null) return false;
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        if (q > 0) u = u.substring(0, q);
        return u.endsWith(".svga");
    }

    // ───────────────────────── Internals ─────────────────────────

    private void decode(String url, File f) {
        // ✅ RAM সংকটে decode করবে না
        Runtime rt = Runtime.getRuntime();
        // Free heap is the max heap minus what is used. For example, a 256 MB max with 240 MB used
        // leaves 16 MB, which is below the 24 MB floor, so the decode is skipped and the memory
        // cache is emptied.
        long free = rt.maxMemory() - (rt.totalMemory() - rt.freeMemory());
        if (free < MIN_FREE_HEAP_BYTES) {
            Log.w(TAG, "RAM কম, decode বাদ: " + url);
            memory.evictAll();
            main.post(() -> finish(url, null));
            return;
        }

        try {
            InputStream in = new FileInputStream(f);
            parser.decodeFromInputStream(in, url, new SVGAParser.ParseCompletion() {
                @Override public void onComplete(SVGAVideoEntity entity) {
                    if (f.length() < MAX_CACHEABLE_BYTES)        // ✅ শুধু মাঝারি সাইজ RAM-এ
                        memory.put(url, entity);
                    main.post(() -> finish(url, entity));
                }
                @Override public void onError() {
                    // A file that fails to parse is deleted, so the next load downloads it again
                    // instead of reusing it.
                    f.delete();                                  // ✅ ভাঙা ফাইল — মুছে দাও
                    main.post(() -> finish(url, null));
                }
            }, true, null, null);
        } catch (IOException e) {
            main.post(() -> finish(url, null));
        }
    }


    private void finish(String url, SVGAVideoEntity entity) {
        List<Callback> list = inFlight.remove(url);
        // Null when nothing is waiting for this URL; otherwise every queued callback gets the same
        // entity, or a failure.
        if (list == null) return;
        for (Callback c : list) {
            if (entity != null) c.onReady(entity);
            else c.onFailed();
        }
    }

    private boolean download(String url, File target) {
        // Bytes go to a .tmp file that is renamed only after a full write and sync, so a partial
        // download never appears as a cache file. The delete in finally removes leftovers and does
        // nothing after a successful rename; a failed rename counts as a failed download.
        File tmp = new File(target.getAbsolutePath() + ".tmp");      // ✅ atomic
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return false;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {  // ✅ tmp-তে লেখো
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
                out.flush();
                out.getFD().sync();
            }
            return tmp.renameTo(target);                             // ✅ সম্পূর্ণ হলে rename
        } catch (Exception e) {
            Log.w(TAG, "download ব্যর্থ: " + url + " — " + e.getMessage());
            return false;
        } finally {
            tmp.delete();                                            // ✅ অসমাপ্ত অংশ জঞ্জাল না
            if (conn != null) conn.disconnect();
        }
    }

    private File cacheFileFor(String url) {
        File dir = new File(app.getCacheDir(), CACHE_DIR);
        if (!dir.exists()) //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        // The name is the URL's hash in hex plus its length, so two URLs share a file only if both
        // match.
        return new File(dir, Integer.toHexString(url.hashCode()) + "_" + url.length());
    }

    /** ✅ LRU trim — system memory নিচু হলে */
    public void onTrimMemory(int level) {
        // Trim levels at background or more severe empty the cache. Levels from running-low up to
        // background halve it, so for example 8000 KB is trimmed to 4000 KB.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) memory.evictAll();
        else if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW) memory.trimToSize(memory.size() / 2);
    }
}
