package com.calbetro.zagolive.room;

import android.content.Context;
import android.util.Log;

import com.calbetro.rtc.AppEngine;
import com.calbetro.zagolive.BuildConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

/**
 * Durable room-diagnostics log.
 *
 * Every note goes both to logcat and to app-private {@code files/calbetro-rtc.log}
 * (rotated to {@code .1} once it exceeds {@link #MAX_BYTES}). In DEBUG builds the
 * engine's own debug log lines are bridged into the same file.
 */
public final class RtcDiag {

    private static final String FILE = "calbetro-rtc.log";
    /**
     * 256 * 1024 = 262144 bytes. The size check runs before each append, so the file can pass the
     * limit by one line, and up to two files exist.
     */
    private static final long MAX_BYTES = 256 * 1024;

    /**
     * A single thread keeps appends in call order and off the caller's thread. Being a daemon, it
     * never keeps the process alive, and queued lines can be lost at exit.
     */
    private static final ExecutorService io =
            Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "rtc-diag");
                t.setDaemon(true);
                return t;
            });
    private static final SimpleDateFormat clock =
            new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);

    private static volatile File file;

    private RtcDiag() {}

    /** Sets up the log file once. Also switches engine debug logging on in DEBUG builds. */
    public static void init(Context context) {
        // Only the first call takes effect, and later contexts are ignored.
        if (file != null) return;
        file = new File(context.getApplicationContext().getFilesDir(), FILE);
        if (BuildConfig.DEBUG) {
            try {
                AppEngine.enableDebugLogging(line -> {
                    note("CalbeTroSDK", "sdk: " + line);
                    // The Kotlin function type requires Unit as its return value.
                    return Unit.INSTANCE;
                });
            } catch (Throwable t) {
                Log.w("RtcDiag", "sdk debug logging unavailable", t);
            }
        }
    }

    public static void note(String tag, String message) {
        Log.i(tag, message);
        File f = file;
        // Before init, notes reach logcat only.
        if (f == null) return;
        // The timestamp is taken on the caller's thread, so it records note time, not write time.
        String stamp;
        synchronized (clock) {
            stamp = clock.format(new Date());
        }
        String line = stamp + " " + message + "\n";
        io.execute(() -> append(f, line));
    }

    private static void append(File f, String line) {
        try {
            // Rotation deletes the older .1 file first, so only one generation is kept. If the
            // rename fails, appending continues on the oversized file.
            if (f.length() > MAX_BYTES) {
                File old = new File(f.getPath() + ".1");
                // noinspection ResultOfMethodCallIgnored
                old.delete();
                // noinspection ResultOfMethodCallIgnored
                f.renameTo(old);
            }
            // The file is reopened in append mode for each line.
            try (FileWriter w = new FileWriter(f, true)) {
                w.write(line);
            }
        } catch (IOException ignored) {
            // Write failures are ignored.
        }
    }
}
