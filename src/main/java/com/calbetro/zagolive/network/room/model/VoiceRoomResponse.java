/*
 * Models a voice-room reply: a success flag, a message and a data object. The data object carries
 * the room's settings, its streaming channel and token fields, image URLs, counters, the viewer's
 * own host, admin and follow flags, a list of online user avatars and a list of mic seats. Most
 * numeric-looking values arrive as Strings and must be parsed by callers, while a few are int,
 * long or boolean. Every class here implements Serializable, so a parsed reply can be copied whole
 * with Java serialization.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VoiceRoomResponse implements Serializable {

    @SerializedName("success")
    public boolean success;

    @SerializedName("message")
    public String message;

    /**
     * Null when the key is absent, so check it along with success before reading any room field.
     */
    @SerializedName("data")
    public VoiceRoomData data;

    // ── Nested: Online User Avatar ──
    public static class OnlineUserAvatar implements Serializable {
        @SerializedName("user_id")       public String userId;
        @SerializedName("profile_img")   public String profileImg;
    }

    // ── Nested: Seat data ──
    public static class MicSeatResponse implements Serializable {
        /**
         * seatIndex is a primitive int, so a seat with no index key reads as 0, the same as a real
         * first seat.
         */
        @SerializedName("seat_index")        public int seatIndex;
        @SerializedName("user_id")           public String userId;
        @SerializedName("user_name")         public String userName;
        @SerializedName("profile_img")       public String profileImg;
        @SerializedName("profile_img_full_url") public String profileImgFullUrl;
        /**
         * Boxed Integer here, so a missing uid stays null; VoiceRoomData.agoraUid is a String, so
         * comparing the two needs a conversion.
         */
        @SerializedName("agora_uid")         public Integer agoraUid;
        /**
         * The mute and lock states are ints, not booleans; this class attaches no meaning to their
         * values.
         */
        @SerializedName("is_muted")          public int isMuted;
        @SerializedName("is_locked")         public int isLocked;
        /**
         * A long total; a missing key reads as 0.
         */
        @SerializedName("seat_gift_total")   public long seatGiftTotal;
    }

    // ── Main data ──
    public static class VoiceRoomData implements Serializable {

        @SerializedName("id")                    public String id;
        @SerializedName("room_id")               public String roomId;
        @SerializedName("user_id")               public String userId;
        @SerializedName("room_name")             public String roomName;
        @SerializedName("room_description")      public String roomDescription;
        @SerializedName("room_type")             public String roomType;
        @SerializedName("room_status")           public String roomStatus;
        /**
         * The count fields are Strings; parsing them with Integer.parseInt throws
         * NumberFormatException on null or non-numeric text.
         */
        @SerializedName("total_mics")            public String totalMics;
        @SerializedName("online_count")          public String onlineCount;
        @SerializedName("total_joined_count")    public String totalJoinedCount;
        @SerializedName("agora_channel")         public String agoraChannel;
        @SerializedName("agora_app_id")          public String agoraAppId;
        @SerializedName("agora_token")           public String agoraToken;
        @SerializedName("agora_uid")             public String agoraUid;
        @SerializedName("agora_provider")        public String agoraProvider;
        @SerializedName("agora_ws_url")          public String agoraWsUrl;
        @SerializedName("room_image")            public String roomImage;
        @SerializedName("room_image_full_url")   public String roomImageFullUrl;
        @SerializedName("room_cover_image")      public String roomCoverImage;
        @SerializedName("room_cover_image_full_url") public String roomCoverImageFullUrl;

        @SerializedName("entry_fee")                 public String entryFee;
        @SerializedName("host_country")              public String hostCountry;
        @SerializedName("room_coin")                 public String roomCoin;
        /**
         * The lock state is a String rather than a boolean, and roomPassword comes alongside it;
         * neither is interpreted here.
         */
        @SerializedName("room_locked")               public String roomLocked;
        @SerializedName("room_password")             public String roomPassword;
        @SerializedName("announcement")              public String announcement;
        @SerializedName("allow_text_chat")           public String allowTextChat;
        @SerializedName("mic_permission")            public String micPermission;
        @SerializedName("room_exp")                  public String roomExp;
        @SerializedName("room_level")                public String roomLevel;
        @SerializedName("room_total_hour")           public String roomTotalHour;
        /**
         * Unlike most counters here, the contribution and follower counts are primitive ints and
         * read as 0 when missing.
         */
        @SerializedName("room_contribution")         public int roomContribution;
        @SerializedName("room_followers_count")      public int roomFollowersCount;
        @SerializedName("owner_agora_uid")           public String ownerAgoraUid;
        /**
         * Gson reads these from JSON true/false; a missing key leaves them false.
         */
        @SerializedName("is_room_followed")          public boolean isRoomFollowed;
        @SerializedName("im_host")                   public boolean imHost;
        @SerializedName("im_admin")                  public boolean imAdmin;
        @SerializedName("host_gift_total")           public long hostGiftTotal;
        @SerializedName("room_tag")                  public String roomTag;
        @SerializedName("room_tag_icon")             public String roomTagIcon;

        // Room frame
        @SerializedName("room_frame_status")                    public int    roomFrameStatus;
        /**
         * Pairs with roomFrameStatus above; the URL can be present whatever that status is.
         */
        @SerializedName("room_frame_gift_image_full_url")       public String roomFrameGiftImageFullUrl;

        @SerializedName("room_background_image")      public String roomBackgroundImage;
        @SerializedName("room_background_image_full_url") public String roomBackgroundImageFullUrl;

        // Online avatars
        @SerializedName("online_users_avatars")      public List<OnlineUserAvatar> onlineUsersAvatars;

        // Seats
        @SerializedName("seats")                     public List<MicSeatResponse> seats;

        /**
         * The timestamps are kept as raw strings; nothing here parses them.
         */
        @SerializedName("created_at")                public String createdAt;
        @SerializedName("updated_at")                public String updatedAt;

        // Helper
        public boolean isCalbeTro() {
            // Compares agoraProvider case-insensitively with a fixed provider name; calling
            // equalsIgnoreCase on the literal makes a null provider return false.
            return "CALBETRO".equalsIgnoreCase(agoraProvider);
        }
    }
}
