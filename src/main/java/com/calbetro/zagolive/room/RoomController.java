/*
 * Coordinates one live room between the server repository and a media engine. join or startWith
 * passes a session to start, which picks the engine that matches the token kind, joins the channel
 * and begins a 10-second heartbeat on the main looper. Seat requests, heartbeats and detail
 * refreshes write seat lists back into the shared session and report them to the UI listener. When
 * being seated no longer matches the engine's publisher role, the token is renewed and the role
 * switched. The left flag, set by leave or endRoom, stops later starts, heartbeats and renewal
 * retries.
 */
package com.calbetro.zagolive.room;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;

import java.util.List;
import java.util.Set;

/**
 * রুমের সব কাজ এক জায়গায় — join, seat নেওয়া/ছাড়া, heartbeat, এবং token যখন
 * মেয়াদ শেষ হয়ে এসেছে তা নিজে থেকে renew করা।
 */
public class RoomController implements RoomEngine.Listener {

    private static final String TAG = "RoomController";
    /**
     * Spacing between heartbeats, and also the delay before a failed token renewal is retried.
     */
    private static final long HEARTBEAT_MS = 10_000;

    public interface Listener {
        void onRoomReady(RoomModels.RoomSession session);
        void onSeatsChanged(List<RoomModels.Seat> seats);
        void onMyRoleChanged(boolean canSpeak, Integer seatIndex);
        void onOnlineCountChanged(int count);
        default void onTotalViewsChanged(int totalViews) {}
        /** room gift diamond — heartbeat-এর সাথেই আসে। */
        default void onRoomGiftsChanged(String totalDiamonds) {}
        /** হোস্টের জমা diamond — heartbeat-এর সাথেই আসে। */
        default void onOwnerDiamondsChanged(String ownerDiamonds) {}
        void onSpeakingChanged(Set<Integer> activeUids);
        void onRoomClosed(String reason);
        void onError(String message);
        void onInfo(String message);
        default void onRemoteQuit(int agoraUid) {}
        default void onRemoteJoined(int agoraUid) {}
        default void onRemoteVideoReady(int agoraUid) {}
    }

    private final Context context;
    private final RoomRepository repo;
    /** token-এর ধরন অনুযায়ী {@link RoomEngine} বা {@link CalbeTroEngine}। */
    private RoomMedia engine;
    private final boolean video;
    private final Listener listener;
    /**
     * Main-looper handler that runs the heartbeat chain and the token-renewal retries.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private String roomId;
    private RoomModels.RoomSession session;
    /**
     * Set by leave or endRoom and never cleared, so a controller cannot be reused after leaving.
     */
    private boolean left = false;

    public RoomController(Context context, boolean video, Listener listener) {
        this.context = context.getApplicationContext();
        this.video = video;
        this.listener = listener;
        this.repo = new RoomRepository(context);
        // Starts with RoomEngine until a session's token shows which engine is actually needed.
        this.engine = new RoomEngine(context);
        this.engine.setListener(this);
    }

    public RoomMedia engine() { return engine; }

    /**
     * টোকেন যে ইঞ্জিনের, সেটাকেই কাজে লাগাতে হবে — দরকার হলে পুরনো ইঞ্জিন ছেড়ে
     * নতুনটা তোলে।
     */
    private RoomMedia driverFor(RoomModels.AgoraInfo agora) {
        boolean wantCalbeTro = agora != null && agora.isCalbeTro();
        boolean haveCalbeTro = engine instanceof CalbeTroEngine;
        // Keeps the current engine when its type already fits; a null agora counts as wanting
        // RoomEngine.
        if (wantCalbeTro == haveCalbeTro) return engine;

        // Detaches the listener before leaving so the old engine's callbacks no longer reach this
        // controller.
        engine.setListener(null);
        engine.leave();
        engine = wantCalbeTro ? new CalbeTroEngine(context) : new RoomEngine(context);
        engine.setListener(this);
        return engine;
    }

    public RoomModels.RoomSession session() { return session; }

    /**
     * Seated means some seat's occupant has the same agoraUid as this session's own uid; any
     * missing piece gives false.
     */
    public boolean isOnSeat() {
        if (session == null || session.agora == null || session.seats == null) return false;
        for (RoomModels.Seat s : session.seats) {
            if (s.user != null && s.user.agoraUid == session.agora.uid) return true;
        }
        return false;
    }

    private void start(RoomModels.RoomSession s) {
        // Drops a session that arrives after leaving, for example a join response that lands after
        // the user has already left.
        if (left) return;
        session = s;
        // The engine is chosen before onRoomReady, so a listener that calls engine() there gets
        // the right instance.
        engine = driverFor(s.agora);
        listener.onRoomReady(s);
        // Example: with video true and liveMode "AUDIO", audioLive is true and joinVideo is false;
        // with video false, both are false.
        boolean audioLive = video && s.room != null && "AUDIO".equals(s.room.liveMode);
        boolean joinVideo = video && !audioLive;
        engine.setAudioLiveMode(audioLive);
        engine.join(s.agora, joinVideo, occupiedSeats(s));
        listener.onSeatsChanged(s.seats);
        startHeartbeat();
    }

    /**
     * Counts non-empty seats with a floor of 1, so null seats or all-empty seats give 1 and three
     * occupied seats give 3.
     */
    private static int occupiedSeats(RoomModels.RoomSession s) {
        if (s.seats == null) return 1;
        int n = 0;
        for (RoomModels.Seat seat : s.seats) {
            if (!seat.isEmpty()) n++;
        }
        return Math.max(n, 1);
    }

    /** সার্ভারে join করে, সফল হলে রুম শুরু; ব্যর্থ হলে রুম বন্ধ হিসেবে জানায়। */
    public void join(String id, String password) {
        // roomId is stored before the server answers, so leave() can still notify the server while
        // a join is pending.
        roomId = id;
        repo.join(id, password, new RoomRepository.Result<RoomModels.RoomSession>() {
            @Override public void onSuccess(RoomModels.RoomSession data) { start(data); }
            // A failed join is reported as a closed room, not as an ordinary error.
            @Override public void onError(String m) { listener.onRoomClosed(m); }
        });
    }

    /** যে ক্লায়েন্ট নিজেই রুম খুলেছে তার জন্য — আলাদা join দরকার নেই। */
    public void startWith(RoomModels.RoomSession s) {
        roomId = s.room.id;
        start(s);
    }

    // ---- Seats
    public void takeSeat(int index) { takeSeat(index, "VIDEO"); }

    /** @param mediaType সিটের মিডিয়া ধরন, যেমন "VIDEO"। */
    public void takeSeat(int index, String mediaType) {
        repo.takeSeat(roomId, index, mediaType, new RoomRepository.Result<RoomModels.SeatResponse>() {
            @Override public void onSuccess(RoomModels.SeatResponse data) {
                // A pending request is waiting for approval, so only its message is shown and the
                // seats and role stay as they are.
                if (data.pending) {
                    listener.onInfo(data.message != null ? data.message : "");
                } else {
                    applySeatResponse(data);
                }
            }
            @Override public void onError(String m) { listener.onError(m); }
        });
    }

    /** নির্দিষ্ট সিট নম্বর ছাড়াই সিটে বসার অনুরোধ। */
    public void joinSeat(String mediaType) {
        repo.joinSeat(roomId, mediaType, new RoomRepository.Result<RoomModels.SeatResponse>() {
            @Override public void onSuccess(RoomModels.SeatResponse data) {
                if (data.pending) {
                    listener.onInfo(data.message != null ? data.message : "");
                } else {
                    applySeatResponse(data);
                }
            }
            @Override public void onError(String m) { listener.onError(m); }
        });
    }

    public void respondToInvite(String requestId, boolean accept) {
        repo.respondToInvite(roomId, requestId, accept, new RoomRepository.Result<RoomModels.SeatResponse>() {
            @Override public void onSuccess(RoomModels.SeatResponse data) {
                // A declined invite's response is ignored.
                if (accept) applySeatResponse(data);
            }
            @Override public void onError(String m) { listener.onError(m); }
        });
    }

    public void reveal() {
        if (roomId != null) repo.reveal(roomId);
    }

    /**
     * Shared by the heartbeat and refreshSeats, and it also reconciles the engine role with the
     * new seat list.
     */
    private void applySeats(List<RoomModels.Seat> seats) {
        if (session != null) session.seats = seats;
        listener.onSeatsChanged(seats);
        syncRoleWithSeat(seats);
    }

    /**
     * রুমের detail endpoint থেকে সিট তালিকার স্ন্যাপশট আনে।
     * ব্যর্থতা UI-তে দেখায় না (background refresh)।
     */
    public void refreshSeats() {
        if (roomId == null) return;
        repo.detail(roomId, new RoomRepository.Result<RoomModels.RoomDetail>() {
            @Override public void onSuccess(RoomModels.RoomDetail data) {
                // A snapshot without seats keeps the current list.
                if (data.seats == null) return;
                applySeats(data.seats);
            }
            @Override public void onError(String m) {
                // নীরব
            }
        });
    }

    public void leaveSeat() {
        repo.leaveSeat(roomId, new RoomRepository.Result<RoomModels.SeatResponse>() {
            @Override public void onSuccess(RoomModels.SeatResponse data) { applySeatResponse(data); }
            @Override public void onError(String m) { listener.onError(m); }
        });
    }

    /**
     * The engine switches role first with the new agora info, then the seats and own state are
     * updated. canSpeak is false when the response has no agora, and seatIndex may be null, for
     * example after leaving a seat.
     */
    private void applySeatResponse(RoomModels.SeatResponse d) {
        if (d.agora != null) {
            engine.switchRole(d.agora);
            if (session != null) session.agora = d.agora;
        }
        if (d.seats != null) {
            if (session != null) session.seats = d.seats;
            listener.onSeatsChanged(d.seats);
        }
        boolean canSpeak = d.agora != null && d.agora.canPublish();
        if (session != null && session.me != null) {
            session.me.canSpeak = canSpeak;
            session.me.seatIndex = d.seatIndex;
        }
        listener.onMyRoleChanged(canSpeak, d.seatIndex);
    }

    public void reapplyMic() {
        engine.reapplyMic();
    }

    public void setSelfMuted(boolean muted) {
        setSelfMuted(muted, null);
    }

    /** @param onSaved সার্ভার save শেষ হলে (সফল/ব্যর্থ দুটোই) callback — await করার জন্য। */
    public void setSelfMuted(boolean muted, Runnable onSaved) {
        // The mic is muted locally right away, before the server save. onSaved runs on both
        // outcomes, so a caller waiting on it is never left hanging.
        engine.setMicMuted(muted);
        repo.selfMute(roomId, muted, new RoomRepository.Result<ApiModels.SimpleResponse>() {
            @Override public void onSuccess(ApiModels.SimpleResponse data) {
                if (onSaved != null) onSaved.run();
            }
            @Override public void onError(String m) {
                if (onSaved != null) onSaved.run();
            }
        });
    }

    /**
     * সিটে বসে থাকা আর ইঞ্জিনের publisher role না মিললে token নতুন করে নিয়ে role বদলায়।
     */
    private void syncRoleWithSeat(List<RoomModels.Seat> seats) {
        if (session == null || session.agora == null) return;
        int myUid = session.agora.uid;
        boolean onSeat = false;
        for (RoomModels.Seat s : seats) {
            if (s.user != null && s.user.agoraUid == myUid) { onSeat = true; break; }
        }
        // Example: seated but not publishing, or unseated but still publishing, both lead to a
        // renewal; a match returns at once.
        if (onSeat == engine.isPublisher()) return;
        Log.d(TAG, "role mismatch — seated=" + onSeat + ", renewing token");
        repo.renewToken(roomId, new RoomRepository.Result<RoomModels.TokenResponse>() {
            @Override public void onSuccess(RoomModels.TokenResponse data) {
                if (data.agora == null) return;
                engine.switchRole(data.agora);
                if (session != null) {
                    session.agora = data.agora;
                    if (session.me != null) {
                        session.me.canSpeak = data.agora.canPublish();
                        // Uses the seat list captured when the request was sent, not session.seats
                        // as it is when the response arrives.
                        session.me.seatIndex = seatIndexOf(seats);
                    }
                }
                listener.onMyRoleChanged(data.agora.canPublish(), seatIndexOf(seats));
            }
            // Failures are ignored; the next seat update checks for the mismatch again.
            @Override public void onError(String m) {}
        });
    }

    /**
     * Returns null when the user is not seated or the session has no agora info.
     */
    private Integer seatIndexOf(List<RoomModels.Seat> seats) {
        if (session == null || session.agora == null) return null;
        for (RoomModels.Seat s : seats) {
            if (s.user != null && s.user.agoraUid == session.agora.uid) return s.index;
        }
        return null;
    }

    // ---- Heartbeat

    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            // Returning here ends the chain, because the reschedule below is skipped.
            if (left || roomId == null) return;
            repo.heartbeat(roomId, new RoomRepository.Result<RoomModels.HeartbeatResponse>() {
                @Override public void onSuccess(RoomModels.HeartbeatResponse d) {
                    // A kicked user gets a closed room, and the counters and seats in this
                    // response are not applied.
                    if (d.kicked) {
                        listener.onRoomClosed("The host removed you from this live");
                        return;
                    }
                    listener.onOnlineCountChanged(d.onlineCount);
                    listener.onTotalViewsChanged(d.totalViews);
                    if (d.totalDiamonds != null) listener.onRoomGiftsChanged(d.totalDiamonds);
                    if (d.ownerDiamonds != null) listener.onOwnerDiamondsChanged(d.ownerDiamonds);
                    if (d.seats != null) applySeats(d.seats);
                }
                @Override public void onError(String m) {
                    // "ended" থাকা ত্রুটি মানে রুম শেষ হয়ে গেছে
                    if (m != null && m.toLowerCase().contains("ended")) {
                        listener.onRoomClosed(m);
                    }
                }
            });
            // Rescheduled right after the asynchronous request is sent, so beats are spaced from
            // when each was sent, whatever the outcome.
            main.postDelayed(this, HEARTBEAT_MS);
        }
    };

    private void startHeartbeat() {
        // Removing first keeps a single chain even if start runs more than once.
        main.removeCallbacks(heartbeat);
        main.postDelayed(heartbeat, HEARTBEAT_MS);
    }

    // ---- Leaving / closing

    /** রুম থেকে বের হওয়া — সার্ভারের উত্তরের অপেক্ষা করে না। */
    public void leave() {
        // Calling it again does nothing; the server leave is sent without a callback, so its
        // result is not handled.
        if (left) return;
        left = true;
        main.removeCallbacks(heartbeat);
        engine.leave();
        if (roomId != null) repo.leave(roomId, null);
    }

    /** রুম সার্ভার-সাইডেই শেষ করে; সফল/ব্যর্থ দুটোতেই onDone চলে। */
    public void endRoom(Runnable onDone) {
        // With no roomId, nothing happens and onDone is not run.
        if (roomId == null) return;
        // Unlike leave, this does not check left first, so it still ends the room after a plain
        // leave.
        left = true;
        main.removeCallbacks(heartbeat);
        engine.leave();
        repo.end(roomId, new RoomRepository.Result<ApiModels.SimpleResponse>() {
            @Override public void onSuccess(ApiModels.SimpleResponse data) { onDone.run(); }
            @Override public void onError(String m) { onDone.run(); }
        });
    }

    // ---- RoomEngine.Listener

    @Override public void onJoined(int agoraUid) {
        Log.d(TAG, "channel এ ঢুকেছি, uid=" + agoraUid);
        // After entering the channel, a seat snapshot is pulled, which also reconciles the publish
        // role.
        refreshSeats();
    }

    @Override public void onUserJoined(int agoraUid) {
        listener.onRemoteJoined(agoraUid);
    }

    @Override public void onUserLeft(int agoraUid) {
        listener.onRemoteQuit(agoraUid);
    }

    @Override public void onSpeaking(Set<Integer> activeUids) {
        listener.onSpeakingChanged(activeUids);
    }

    @Override public void onTokenExpiring() {
        // Renewal keeps retrying every HEARTBEAT_MS through the error path until it succeeds or
        // the room is left.
        if (roomId == null) return;
        repo.renewToken(roomId, new RoomRepository.Result<RoomModels.TokenResponse>() {
            @Override public void onSuccess(RoomModels.TokenResponse data) {
                if (data.agora == null) return;
                // Only the token string goes to the engine, so the role is unchanged, while the
                // session keeps the full agora info.
                engine.renewToken(data.agora.token);
                if (session != null) session.agora = data.agora;
                Log.d(TAG, "token নবায়ন হয়েছে");
            }
            @Override public void onError(String m) {
                listener.onError(m);
                // A failed renewal is asked again shortly, before the old token runs out.
                main.postDelayed(() -> { if (!left) onTokenExpiring(); }, HEARTBEAT_MS);
            }
        });
    }

    @Override public void onConnectionLost() {
        listener.onInfo("");
    }

    @Override public void onConnectionRestored() {
        // আবার join করে seat state সার্ভারের সাথে মিলিয়ে নেয়
        if (roomId != null) {
            // Rejoins without a password, replaces the whole session with the server's answer and
            // reports its seats; errors are ignored.
            repo.join(roomId, null, new RoomRepository.Result<RoomModels.RoomSession>() {
                @Override public void onSuccess(RoomModels.RoomSession data) {
                    session = data;
                    listener.onSeatsChanged(data.seats);
                }
                @Override public void onError(String m) {}
            });
        }
    }

    @Override public void onRemoteVideoReady(int agoraUid) {
        listener.onRemoteVideoReady(agoraUid);
    }

    @Override public void onError(String message) {
        listener.onError(message);
    }

}
