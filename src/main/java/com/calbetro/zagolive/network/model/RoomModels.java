package com.calbetro.zagolive.network.model;

import java.util.List;

/**
 * Room wire models (live and voice rooms, seats, members). Gson keys equal the Java field names.
 */
public final class RoomModels {
    private RoomModels() {}

    /* ================= Session and media credentials ================= */

    /**
     * Returned by create, join and enterVoiceRoom alike.
     */
    public static class RoomSession {
        public boolean success;
        public Room room;
        public AgoraInfo agora;
        public RtmInfo rtm;
        public List<Seat> seats;
        public Me me;

        public static class Room {
            public String id;
            /** "AUDIO" for an audio-only live; anything else is video. */
            public String liveMode;
        }

        /** The caller's own place in the room. */
        public static class Me {
            public boolean canSpeak;
            /** Null when the caller holds no seat. */
            public Integer seatIndex;
            public boolean isOwner;
            public boolean hidden;
            public String entryUrl;
            public String entryType;

            /** True while a monitor sits in the room unseen. */
            public boolean isHidden() { return hidden; }
        }
    }

    /**
     * Media credentials for either engine: Agora reads appId/channelName/uid, the CalbeTro
     * (LiveKit-based) engine reads wsUrl and identity.
     */
    public static class AgoraInfo {
        public String appId;
        public String channelName;
        public String token;
        public int uid;
        public String wsUrl;
        public String identity;
        /** "CALBETRO" or "AGORA". */
        public String provider;
        /** "publisher" or "audience". */
        public String role;
        /** True when the server already switched the role on the media server. */
        public boolean roleApplied;

        /** Only the publisher role may send audio/video; a null role cannot. */
        public boolean canPublish() { return "publisher".equals(role); }

        /**
         * The match ignores case, as VoiceMedia and VoiceRoomData do; a null provider means Agora.
         */
        public boolean isCalbeTro() { return "CALBETRO".equalsIgnoreCase(provider); }
    }

    public static class RtmInfo {
        public String uid;
        public String channelName;
        public String token;
    }

    /** Not the same as ApiModels.TokenResponse (auth tokens). */
    public static class TokenResponse {
        public boolean success;
        public AgoraInfo agora;
    }

    public static class HeartbeatResponse {
        public boolean success;
        public boolean kicked;
        public int onlineCount;
        public int totalViews;
        /** Decimal strings. */
        public String totalDiamonds;
        public String ownerDiamonds;
        public List<Seat> seats;
    }

    public static class RoomDetail {
        public boolean success;
        public List<Seat> seats;
    }

    public static class MyVoiceRoom {
        public boolean success;
        public boolean exists;
        public String publicId;
    }

    /** What a monitor may do in the current room. */
    public static class MonitorState {
        public boolean canSetAdmin, canKickBlock, canManageSeat;
    }

    /* ================= Seats ================= */

    public static class Seat {
        public int index;
        /** Null for an empty seat. */
        public SeatUser user;
        public boolean isLocked;
        public boolean isMuted;
        public boolean isSelfMuted;
        public boolean videoOn;

        public boolean isEmpty() { return user == null; }

        /** Occupied and muted neither by a moderator nor by its user. */
        public boolean canBeHeard() { return user != null && !isMuted && !isSelfMuted; }
    }

    public static class SeatUser {
        public String id;
        public String shortId;
        public String name;
        public String avatarUrl;
        public String diamonds;     // decimal string
        public int agoraUid;
        public ApiModels.Decoration badge;
        public ApiModels.Decoration frame;

        /** The short id when set, else the full id. */
        public String shownId() { return shortId != null && !shortId.isEmpty() ? shortId : id; }
    }

    /**
     * Answer to every seat action. pending means the request waits for approval and nothing
     * changed yet.
     */
    public static class SeatResponse {
        public boolean success;
        public boolean pending;
        public String message;
        public AgoraInfo agora;
        public List<Seat> seats;
        /** Null when the caller holds no seat afterwards. */
        public Integer seatIndex;
    }

    /** One flag for mute, self-mute, lock and video alike. */
    public static class SeatActionRequest {
        public boolean value;
        public SeatActionRequest(boolean value) { this.value = value; }
    }

    public static class JoinSeatRequest {
        public String mediaType;    // "AUDIO" or "VIDEO"
        public JoinSeatRequest(String mediaType) { this.mediaType = mediaType; }
    }

    public static class InviteRequest {
        public String userId;
        public String mediaType;
        public InviteRequest(String userId, String mediaType) {
            this.userId = userId; this.mediaType = mediaType;
        }
    }

    public static class InviteReplyRequest {
        public boolean accept;
        public InviteReplyRequest(boolean accept) { this.accept = accept; }
    }

    public static class SeatRequestListResponse {
        public boolean success;
        public List<SeatRequestItem> requests;
    }

    /** A pending seat request or invitation. */
    public static class SeatRequestItem {
        public String id;
        /** "REQUEST" or "INVITE". */
        public String type;
        /** True when the invitation is addressed to the caller. */
        public boolean isMine;
        public SeatUser user;

        public boolean isInvite() { return "INVITE".equals(type); }
    }

    public static class SeatPlansResponse {
        public boolean success;
        public int yourLevel;
        public List<SeatPlan> plans;
    }

    public static class SeatPlan {
        public int seatCount;
        /** 0 or less means no level is needed. */
        public int minLevel;
    }

    /* ================= Lists and members ================= */

    public static class RoomListResponse {
        public boolean success;
        public List<RoomListItem> rooms;
    }

    public static class RoomListItem {
        public String id;
        public String name;
        /** "LIVE" or "VOICE". */
        public String type;
        public String coverUrl;
        public int online;
        public boolean inPk;
    }

    public static class RoomMember {
        public String id;
        public String shortId;
        public String name;
        public String avatarUrl;
        public ApiModels.Decoration badge;
        public ApiModels.Decoration frame;
        public String diamonds;     // decimal string
        public boolean isOwner;

        /** The short id when set, else the full id. */
        public String shownId() { return shortId != null && !shortId.isEmpty() ? shortId : id; }
    }

    public static class MemberListResponse {
        public boolean success;
        public List<RoomMember> members;
    }

    public static class AdminListResponse {
        public boolean success;
        public List<RoomMember> admins;
    }

    public static class ParticipantsResponse {
        public boolean success;
        public List<Participant> participants;
    }

    /** Someone who took part in the room, with what they earned there. */
    public static class Participant {
        public String id;
        public String shortId;
        public String name;
        public String avatarUrl;
        public String earned;       // decimal string
        public ApiModels.Decoration badge;

        /** The short id when set, else the full id. */
        public String shownId() { return shortId != null && !shortId.isEmpty() ? shortId : id; }
    }

    /** The signed-in user (or a chat peer) as shown on chat lines and gift targets. */
    public static class RoomOwner {
        public String id;
        public String name;
        public String avatarUrl;
    }

    public static class CreateRoomRequest {
        public String type;         // "VOICE"
        public String name;
        public int seatCount;
        /** Null creates the room without a cover. */
        public String coverUrl;
    }

    public static class JoinRoomRequest {
        /** The room password; null for an open room. */
        public String code;
        public JoinRoomRequest(String code) { this.code = code; }
    }

    public static class LockRoomRequest {
        public boolean locked;
        public LockRoomRequest(boolean locked) { this.locked = locked; }
    }

    /**
     * Also the body of block/unblock and add/remove admin. A null roomId is left out of the JSON.
     */
    public static class KickMemberRequest {
        public String userId;
        public String roomId;
        public KickMemberRequest(String userId) { this.userId = userId; }
        public KickMemberRequest(String userId, String roomId) {
            this.userId = userId; this.roomId = roomId;
        }
    }

    public static class KickMemberResponse { public boolean success; }

    public static class LockRoomResponse { public boolean success; }

    public static class SetAdminResponse { public boolean success; public boolean isAdmin; }

    public static class SetBlockedResponse { public boolean success; public boolean isBlocked; }

    public static class BlockListResponse {
        public boolean success;
        public List<BlockedUser> blocked;
    }

    public static class BlockedUser {
        public String id;
        public String shortId;
        public String name;
        public String avatarUrl;
        public String blockedAt;    // ISO instant

        /** The short id when set, else the full id. */
        public String shownId() { return shortId != null && !shortId.isEmpty() ? shortId : id; }
    }

    public static class FollowResponse {
        public boolean success;
        public boolean isFollowing;
        /** SENT | RECEIVED | FRIENDS, or null. */
        public String friendState;
        public int followers;
    }

    /* ================= Gift ticker ================= */

    public static class GiftTickerResponse {
        public boolean success;
        /** Passed back as "after" to get only newer events. */
        public String cursor;
        public List<Event> events;

        public static class Event {
            public String roomId;
            public String sender;
            public String receiver;
            public String diamonds;     // decimal string
        }
    }
}
