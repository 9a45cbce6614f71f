/*
 * Wire models for PK battles, plus helpers that turn their text fields into numbers. A Match holds
 * two Sides, each with host, room, channel, seats and a decimal-string score that scoreOf
 * converts. Time fields are ISO instant strings that parseIso turns into epoch milliseconds and
 * remainingMs into a countdown. Every helper maps null or malformed input to 0 instead of
 * throwing.
 */
package com.calbetro.zagolive.network.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * PK (battle) wire models. Gson keys equal the Java field names.
 */
public final class PkModels {
    private PkModels() {}

    public static class Side {
        public Host host;
        public String roomId;
        public int hostAgoraUid;
        public String channelName;
        /**
         * Read it through scoreOf, which yields 0 for null, empty or non-integer text.
         */
        public String score;        // decimal string
        public String roomName;
        public List<com.calbetro.zagolive.network.model.RoomModels.Seat> seats;
    }

    public static class Match {
        public String id;
        public String kind;
        public String status;
        public String mySide;
        public int durationSec;
        public String startedAt;
        /**
         * Pass it to remainingMs for a countdown, which stays 0 once the instant has passed.
         */
        public String endsAt;
        public String endedAt;
        public String winner;
        public String endReason;
        public Side a;
        public Side b;
        public int seatsPerSide;
    }

    public static class StateResponse {
        public boolean success;
        public Match match;
    }

    public static class Host {
        public String id;
        public String name;
        public String shortId;
        public String avatarUrl;
        public com.calbetro.zagolive.network.model.ApiModels.Decoration badge;
    }

    public static class PkLive {
        public Host host;
        public String roomId;
        public String name;
        public int online;
    }

    public static class LivesResponse {
        public boolean success;
        public List<PkLive> rooms;
    }

    public static class Outgoing {
        public String id;
        public String kind;
        public int minutes;
        public String status;
        public String expiresAt;
    }

    public static class InviteRoom {
        public String roomId;
        public String name;
        public String hostName;
        public String hostAvatar;
        public com.calbetro.zagolive.network.model.ApiModels.Decoration hostBadge;
        public int online;
    }

    public static class Invite {
        public String id;
        public String kind;
        public int minutes;
        public String expiresAt;
        public InviteRoom room;
    }

    public static class InvitesResponse {
        public boolean success;
        public List<Invite> invites;
        public Outgoing outgoing;
    }

    public static class RandomResponse {
        public boolean success;
        public String inviteId;
    }

    public static class ChallengeResponse {
        public boolean success;
        public String inviteId;
        public int timeoutSec;
    }

    public static class SimpleResponse {
        public boolean success;
        public String reason;        // e.g. ALREADY_STARTED
        public String message;

        /**
         * True only for a failed reply whose reason is exactly ALREADY_STARTED; a successful
         * reply, or a null or lower-case reason, gives false.
         */
        public boolean alreadyStarted() {
            return !success && "ALREADY_STARTED".equals(reason);
        }
    }

    public static class PeerTokenResponse {
        public boolean success;
        public String reason;
        public int uid;
        public String channelName;
        public String token;
        public int expiresIn;
        public int hostAgoraUid;
        public String wsUrl;
    }

    // Request bodies
    public static class RandomRequest {
        public String roomId;
        public int minutes;
        /**
         * The constructor builds the body in one expression, and Gson serializes the public fields
         * under their own names.
         */
        public RandomRequest(String roomId, int minutes) {
            this.roomId = roomId; this.minutes = minutes;
        }
    }
    public static class ChallengeRequest {
        public String roomId;
        public String targetRoomId;
        public int minutes;
        public ChallengeRequest(String roomId, String targetRoomId, int minutes) {
            this.roomId = roomId; this.targetRoomId = targetRoomId; this.minutes = minutes;
        }
    }
    public static class RoomOnlyRequest {
        public String roomId;
        public RoomOnlyRequest(String roomId) { this.roomId = roomId; }
    }

    /** Body naming a room and a seat index. */
    public static class SeatRequestBody {
        public String roomId;
        public int seatIndex;
        public SeatRequestBody(String roomId, int seatIndex) {
            this.roomId = roomId; this.seatIndex = seatIndex;
        }
    }

    /**
     * Parses a decimal-string score; 0 when missing or unparseable.
     */
    public static long scoreOf(String score) {
        // Null and empty return 0 before parsing. "150" gives 150, while "12.5", "1e3" and values
        // beyond the long range throw NumberFormatException and also give 0.
        if (score == null || score.isEmpty()) return 0L;
        try { return Long.parseLong(score); } catch (NumberFormatException ignored) { return 0L; }
    }

    /**
     * Milliseconds left until the given UTC instant, never negative.
     * No parseable time -> 0.
     */
    public static long remainingMs(String isoInstant) {
        // An end 30,000 ms ahead gives 30000. An end already passed gives a negative difference
        // that Math.max clamps to 0, and a failed parse yields 0 through the end > 0 check.
        long end = parseIso(isoInstant);
        return end > 0 ? Math.max(0L, end - System.currentTimeMillis()) : 0L;
    }

    // Unparseable -> 0.
    public static long parseIso(String isoInstant) {
        if (isoInstant == null || isoInstant.isEmpty()) return 0L;
        // with milliseconds first, then second resolution
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"};
        for (String pattern : patterns) {
            try {
                // A fresh formatter per attempt means no SimpleDateFormat instance is shared
                // across calls or threads.
                SimpleDateFormat f =
                        new SimpleDateFormat(pattern, Locale.US);
                // The quoted 'Z' is only a literal, so without this the device's default zone
                // would apply and shift the result by its offset.
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                // SimpleDateFormat is lenient by default, so out-of-range parts such as minute 61
                // roll over instead of failing.
                Date end = f.parse(isoInstant);
                if (end != null) return end.getTime();
            } catch (Exception ignored) {
                // try the next pattern
            }
        }
        return 0L;
    }
}
