/*
 * Holds the latest network, CPU, local send and per-remote receive metrics pushed in by feeder
 * methods, and renders them as overlay text. The feeders and overlay are synchronized on the
 * instance, so feeders and overlay readers on different threads see one consistent snapshot.
 * Remote entries are keyed by uid, created on their first report and removed only by forget or
 * clear. onRtc also dumps the overlay to logcat, throttled by lastLoggedAt.
 */
package com.calbetro.zagolive.room;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Live transport + media metrics for the room debug overlay.
 *
 * The combined overlay is also written to logcat under the {@code RoomStats}
 * tag at most every 5s, driven by {@link #onRtc}.
 */
public final class RoomStats {

    private static final String TAG = "RoomStats";

    public static final class Remote {
        public int videoBitrate, videoFps, videoWidth, videoHeight, videoFrozen;
        /**
         * Stays -1 until a video report arrives; overlay prints any value other than 1 as HIGH, so
         * a remote reported only through audio shows HIGH.
         */
        public int streamType = -1; // 1 = low stream
        public int audioBitrate, audioLoss, audioFrozen, mos, jitter;
    }

    // transport: up = this device → server, down = server → this device;
    // quality levels 1 excellent … 6 broken, anything else unknown.
    private int cpuApp, cpuTotal;
    /**
     * Written by both onRtc and setFromCalbeTro, whichever ran last wins; onRtc stores its
     * lastMile argument here while the other stores the round-trip time.
     */
    private int txKbps, rxKbps, lastMile;
    private int txVideoKbps, rxVideoKbps, txAudioKbps, rxAudioKbps;
    /**
     * Set directly by onNetwork or derived from loss fractions in setFromCalbeTro; 0 until either
     * runs, which quality() shows as the unknown dot.
     */
    private int upQuality, downQuality;
    // this device's sent media
    private int sentVideoBitrate, sentVideoFps, sentAudioBitrate;
    private int targetVideoBitrate, encodeWidth, encodeHeight;
    /**
     * Insertion order keeps overlay rows in the order remotes were first reported.
     */
    private final Map<Integer, Remote> remotes = new LinkedHashMap<>();
    /**
     * Zero means the first onRtc call logs at once, since any current time is more than 5000 ms
     * past it.
     */
    private long lastLoggedAt;

    /** Maps a packet-loss fraction to a quality level 1 … 5. */
    private static int qualityFromLoss(float loss) {
        // Takes a fraction, not a percent: a loss of 0.05 fails the first two checks and passes
        // 0.08, giving 3. It never yields 6, so the broken mark only comes from onNetwork.
        if (loss < 0.01f) return 1;
        if (loss < 0.03f) return 2;
        if (loss < 0.08f) return 3;
        if (loss < 0.15f) return 4;
        return 5;
    }

    public synchronized void setFromCalbeTro(int rttMs, float lossUp, float lossDown,
                                              int txKbps, int rxKbps) {
        this.lastMile = rttMs;
        this.txKbps = txKbps;
        this.rxKbps = rxKbps;
        upQuality = qualityFromLoss(lossUp);
        downQuality = qualityFromLoss(lossDown);
    }

    // ── feeders ──────────────────────────────────────────────────────────────

    public synchronized void onRtc(int cpuApp, int cpuTotal, int txKbps, int rxKbps,
                                   int txVideoKbps, int rxVideoKbps,
                                   int txAudioKbps, int rxAudioKbps, int lastMile) {
        this.cpuApp = cpuApp;
        this.cpuTotal = cpuTotal;
        this.txKbps = txKbps;
        this.rxKbps = rxKbps;
        this.txVideoKbps = txVideoKbps;
        this.rxVideoKbps = rxVideoKbps;
        this.txAudioKbps = txAudioKbps;
        this.rxAudioKbps = rxAudioKbps;
        this.lastMile = lastMile;
        // Only this feeder triggers logging, so the logcat dump stops when onRtc calls stop even
        // if other feeders continue.
        maybeLog();
    }

    public synchronized void onLocalVideo(int bitrateKbps, int fps, int targetKbps,
                                          int width, int height) {
        sentVideoBitrate = bitrateKbps;
        sentVideoFps = fps;
        targetVideoBitrate = targetKbps;
        encodeWidth = width;
        encodeHeight = height;
    }

    public synchronized void onLocalAudio(int bitrateKbps) {
        sentAudioBitrate = bitrateKbps;
    }

    public synchronized void onNetwork(int upQuality, int downQuality) {
        this.upQuality = upQuality;
        this.downQuality = downQuality;
    }

    public synchronized void onRemoteVideo(int uid, int bitrateKbps, int fps,
                                           int width, int height, int freezeRatio,
                                           int streamType) {
        Remote r = remote(uid);
        r.videoBitrate = bitrateKbps;
        r.videoFps = fps;
        r.videoWidth = width;
        r.videoHeight = height;
        r.videoFrozen = freezeRatio;
        r.streamType = streamType;
    }

    public synchronized void onRemoteAudio(int uid, int bitrateKbps, int lossPct,
                                           int freezeRatio, int mos, int jitter) {
        Remote r = remote(uid);
        r.audioBitrate = bitrateKbps;
        r.audioLoss = lossPct;
        r.audioFrozen = freezeRatio;
        r.mos = mos;
        r.jitter = jitter;
    }

    /**
     * A later report for the same uid recreates the entry with fresh defaults.
     */
    public synchronized void forget(int uid) { remotes.remove(uid); }

    public synchronized void clear() {
        remotes.clear();
        // Transport and local-send fields are kept; only remotes go, and the log throttle resets
        // so the next onRtc logs immediately.
        lastLoggedAt = 0;
    }

    /**
     * Callers hold the instance lock, as every caller is synchronized.
     */
    private Remote remote(int uid) {
        Remote r = remotes.get(uid);
        if (r == null) {
            r = new Remote();
            remotes.put(uid, r);
        }
        return r;
    }

    // ── output ───────────────────────────────────────────────────────────────

    /** Multi-line overlay text. */
    public synchronized String overlay() {
        StringBuilder b = new StringBuilder();
        b.append(String.format(Locale.US, "CPU %d/%d%%   ↑%dk (v%d a%d)   ↓%dk (v%d a%d)\n",
                cpuApp, cpuTotal, txKbps, txVideoKbps, txAudioKbps,
                rxKbps, rxVideoKbps, rxAudioKbps));
        b.append(String.format(Locale.US, "net ↑%s ↓%s   cam %dx%d @%dfps  %dk/%dk\n",
                quality(upQuality), quality(downQuality),
                encodeWidth, encodeHeight, sentVideoFps, sentVideoBitrate, targetVideoBitrate));
        b.append(String.format(Locale.US, "mic %dk   others %d\n",
                sentAudioBitrate, remotes.size()));
        for (Map.Entry<Integer, Remote> e : remotes.entrySet()) {
            Remote r = e.getValue();
            b.append(String.format(Locale.US,
                    "%d  v %dx%d %dfps %dk %s frz%d%%  a %dk loss%d%% frz%d%% mos%d\n",
                    e.getKey(), r.videoWidth, r.videoHeight, r.videoFps, r.videoBitrate,
                    r.streamType == 1 ? "low" : "HIGH", r.videoFrozen,
                    r.audioBitrate, r.audioLoss, r.audioFrozen, r.mos));
        }
        return b.toString();
    }

    private void maybeLog() {
        long now = System.currentTimeMillis();
        // Example: after a log at time t, calls at t+3000 are skipped and one at t+5200 logs and
        // restarts the window.
        if (now - lastLoggedAt < 5000) return;
        lastLoggedAt = now;
        for (String line : overlay().split("\n")) {
            // Each overlay line becomes its own logcat entry; blank ones are dropped.
            if (!line.trim().isEmpty()) Log.i(TAG, line);
        }
    }

    private static String quality(int q) {
        switch (q) {
            case 1: return "▆";
            case 2: return "▅";
            case 3: return "▃";
            case 4: return "▂";
            case 5: return "▁";
            case 6: return "✕";
            // Covers 0 and any level outside 1 to 6.
            default: return "·";
        }
    }

    /**
     * Returns the stored Remote itself, or null for an unknown uid; later feeder calls keep
     * changing that same object.
     */
    public synchronized Remote of(int uid) { return remotes.get(uid); }

    @Override
    public String toString() { return overlay(); }
}
