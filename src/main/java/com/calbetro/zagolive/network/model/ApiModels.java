/*
 * Gathers the JSON shapes of the client's API as public static nested classes with public fields,
 * grouped by area: auth and tokens, profile, monitoring, friends, resellers, levels, reports,
 * chat, calls, errors, remote config and request bodies. Most responses carry a success flag, and
 * AuthResponse, MeResponse and PublicProfileResponse build on ProfileResponse, so one parse fills
 * account, profile, wallets and decorations. A few helpers turn loosely typed fields into usable
 * values: wallet balances and chat fees parse numeric strings and fall back to 0, and ApiError
 * flattens a string or list message. AppConfig.safeDefault returns a config whose core sub-objects
 * are not null.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * JSON models of the API. Gson uses the default field naming policy, so the
 * JSON keys map 1:1 to these Java fields.
 */
public final class ApiModels {
    /**
     * The private constructor leaves the outer class as a namespace only; it is never instantiated
     * here.
     */
    private ApiModels() {}

    /* ================= Auth ================= */

    public static class FirebaseLoginRequest {
        public String idToken;            // Firebase ID token
        public String deviceModel;
        public String osVersion;
        public String appVersion;
        /**
         * Defaults to ANDROID, so a request built with new already carries the platform unless a
         * caller overwrites it.
         */
        public String platform = "ANDROID";
        /** Stable per-install id. */
        public String installId;
        /** ISO country code of the device. */
        public String countryCode;
        /** Optional FCM token; {@code null} when none is available. */
        public String fcmToken;
        /** Optional display name, avatar and country. */
        public String name;
        public String avatarUrl;
        public String country;
    }

    /**
     * Adds no fields, so a login reply has the same shape as a profile reply, including the
     * inherited tokens field.
     */
    public static class AuthResponse extends ProfileResponse {}

    public static class RefreshRequest {
        public String refreshToken;
        public RefreshRequest(String refreshToken) { this.refreshToken = refreshToken; }
    }

    public static class LogoutRequest {
        public String refreshToken;
        public String installId;
        /**
         * The first argument is the refresh token; both values go into the logout body.
         */
        public LogoutRequest(String t, String installId) { this.refreshToken = t; this.installId = installId; }
    }

    /**
     * Result of a token refresh; tokens stays null if the JSON has no tokens object.
     */
    public static class TokenResponse {
        public boolean success;
        public Tokens tokens;
    }

    public static class Tokens {
        public String tokenType;
        public String accessToken;
        /**
         * accessExpiresIn is an int count while refreshExpiresAt is a string, so the two expiries
         * arrive in different forms.
         */
        public int accessExpiresIn;
        public String refreshToken;
        public String refreshExpiresAt;
    }

    /* ================= Profile ================= */

    public static class ProfileResponse {
        public boolean success;
        public boolean isNewUser;
        public String message;
        public Account account;
        public Profile profile;
        public Level level;
        /**
         * Balances keyed by wallet type are kept as strings; wallet() turns one into a long.
         */
        public Map<String, String> wallets;
        public Decorations decorations;
        public Counts counts;
        public Stats stats;
        public Relation relation;
        public MonitorInfo monitor;
        /**
         * Declared here so AuthResponse and the other subclasses can carry session tokens without
         * a field of their own.
         */
        public Tokens tokens;

        /** Parsed balance of the given wallet; 0 when missing or not a number. */
        public long wallet(String type) {
            // A missing map and a missing key both give 0, so a wallet the user lacks reads as a
            // zero balance.
            if (wallets == null || wallets.get(type) == null) return 0;
            // Long.parseLong accepts only a whole number with an optional sign; e.g. 1500 gives
            // 1500, while 12.5, abc or a value above Long.MAX_VALUE gives 0.
            try { return Long.parseLong(wallets.get(type)); } catch (NumberFormatException e) { return 0; }
        }
    }

    public static class MeResponse extends ProfileResponse {
        public RoleBadge roleBadge;
    }

    public static class RoleBadge {
        public String iconUrl;
        /**
         * Boxed, so a size the server omits stays null instead of 0, letting callers tell absent
         * from zero.
         */
        public Integer widthDp, heightDp;
    }

    public static class Account {
        public boolean bonusClaimed;
        /**
         * canGiftInRoom is a boxed Boolean that is null when omitted, unlike the primitive flags
         * here that read false when absent.
         */
        public Boolean canGiftInRoom;
        public String createdAt;
        public String email;
        public boolean emailVerified;
        public String id;
        public String lastActiveAt;
        public String lastLoginAt;
        public int loginCount;
        public String phone;
        public String provider;
        public String role;
        public boolean sellerVerified;
        public String shortId;
        public String status;
        public String statusReason;
        public boolean verified;
    }

    public static class Profile {
        public String address;
        /**
         * age is boxed and may be null; earnerLevel and spenderLevel below are ints that read 0
         * when absent.
         */
        public Integer age;
        public String avatarUrl;
        public String bio;
        public String country;
        public String countryCode;
        public String coverUrl;
        public String dateOfBirth;
        public int earnerLevel;
        public String gender;
        public String language;
        public String location;
        public String name;
        public int spenderLevel;
    }

    public static class Level {
        public String color;
        public String iconUrl;
        public String ladder;
        public String name;
        public int tier;
        /**
         * total is a string, not a number, like the lifetime amounts in Stats.
         */
        public String total;
    }

    public static class Counts {
        public int followers;
        public int following;
        public int friends;
        public int visitors;
    }

    public static class Stats {
        public String lifetimeEarned;
        public String lifetimeRecharge;
        public String lifetimeSpent;
    }

    public static class Relation {
        public int followers;
        public int following;
        public String friendState;
        public int friends;
        public boolean isFollowing;
        public boolean isMe;
    }

    public static class Decorations {
        public Decoration chatBubble;
        public Decoration crown;
        public Decoration entryBar;
        public Decoration frame;
        public Decoration king;
        public Decoration roomBackground;
        public Decoration roomLock;
        public Decoration sticker;
        public Decoration theme;
        public Decoration vehicle;
        public Decoration vip;
        public Decoration vvip;

        /** First present of king, crown, vvip, then vip. */
        public Decoration topBadge() {
            if (king != null) return king;
            if (crown != null) return crown;
            if (vvip != null) return vvip;
            // Returns vip even when it is null, so the result is null only when none of king,
            // crown, vvip or vip is set; e.g. with crown and vip both set, crown wins.
            return vip;
        }
    }

    public static class Decoration {
        public String animationUrl;
        public String assetType;
        public String category;
        public String expiresAt;
        /**
         * id is an int here, unlike the string ids used for users.
         */
        public int id;
        public String imageUrl;
        public String name;
    }

    public static class User {
        public String avatarUrl;
        public String bio;
        public String country;
        public String coverUrl;
        public String createdAt;
        public Decorations decorations;
        public int earnerLevel;
        public String gender;
        public String id;
        public String name;
        public String role;
        public int spenderLevel;
        /**
         * verified is Boolean here but boolean in Account, so on this type it can be null.
         */
        public Boolean verified;
    }

    /* -------- Monitoring -------- */

    public static class MonitorInfo {
        public boolean canEndRoom, canManageSeat, canKickBlock, canSetAdmin,
                canBan, canUnban, hidden;
        /**
         * True when at least one of the six permissions is set; hidden is left out, so a monitor
         * with only hidden set counts as having none.
         */
        public boolean any() {
            return canEndRoom || canManageSeat || canKickBlock || canSetAdmin || canBan || canUnban;
        }
        public int count() {
            // Counts the same six flags as any(), so count() is above 0 exactly when any() is
            // true; e.g. canBan and canUnban set gives 2.
            int n = 0;
            if (canEndRoom) n++;   if (canManageSeat) n++;
            if (canKickBlock) n++; if (canSetAdmin) n++;
            if (canBan) n++;       if (canUnban) n++;
            return n;
        }
    }

    public static class CountResponse { public boolean success; public int count; }

    public static class MonitorBlock {
        public String id;
        public String avatarUrl;
        public String name, shortId;
        public String roomId, roomKind;
        public BlockHost host;
        public String blockedAt;
    }
    public static class BlockHost { public String id; public String name; }

    public static class MonitorBlockResponse {
        public boolean success;
        public List<MonitorBlock> blocks;
        public int total, page;
    }

    public static class MonitorMeResponse { public boolean success; public MonitorInfo monitor; }

    public static class MonitorUser {
        public String id;
        public String name, shortId, avatarUrl;
        public String status, statusReason;
        /**
         * BANNED and SUSPENDED both count as banned; any other status, or null, does not.
         */
        public boolean isBanned() { return "BANNED".equals(status) || "SUSPENDED".equals(status); }
    }
    public static class MonitorSearchResponse { public boolean success; public List<MonitorUser> users; }

    public static class MonitorUserStatus {
        public boolean success;
        public MonitorUser user;
        public List<DeviceBanRow> deviceBans;
    }
    public static class DeviceBanRow { public String installId; public String expiresAt; }

    /* -------- Friends / follows -------- */

    public static class FriendStateResponse {
        public boolean success;
        public String state;
    }

    public static class Person {
        public String id, name, shortId, avatarUrl, country, gender;
        public Boolean verified;
        public String friendState;      // SENT | RECEIVED | FRIENDS
        public boolean isFollowing;
        public String visitedAt;
        public Decoration badge;
        /** Non-null/non-empty when the person is live right now. */
        public String liveRoomId;
        public String liveRoomKind;
        public String diamonds;
        public boolean isOnline;

        /**
         * An empty room id counts as not live, the same as null.
         */
        public boolean isLive() { return liveRoomId != null && !liveRoomId.isEmpty(); }
        /**
         * The three friendState checks are mutually exclusive, and all are false when friendState
         * is null or any other value.
         */
        public boolean isFriend() { return "FRIENDS".equals(friendState); }
        public boolean requestSent() { return "SENT".equals(friendState); }
        public boolean requestReceived() { return "RECEIVED".equals(friendState); }
    }

    public static class PeopleResponse {
        public boolean success;
        public List<Person> users;
        public int total, page;
    }

    /* -------- Resellers -------- */

    public static class Reseller {
        public String id, shortId, name, avatarUrl, country, countryCode;
        public String deposit, diamonds;
        public String whatsapp;
        public String lastActiveAt;

        /** The short id when set, else the full id. */
        public String shownId() { return shortId != null && !shortId.isEmpty() ? shortId : id; }
    }

    public static class ResellerListResponse {
        public boolean success;
        public List<Reseller> resellers;
        public int total, page;
    }

    /* -------- Level tiers / rewards / privileges -------- */

    public static class LevelReward {
        public String kind;
        public String amount;
        public String itemName;
        public String imageUrl;
        /**
         * validityDays is boxed and stays null when the reward has no validity in the JSON.
         */
        public Integer validityDays;
    }

    public static class LevelTier {
        public int tier;
        public String name, threshold, iconUrl, color;
        public List<String> privileges;
        public List<LevelReward> rewards;
    }

    public static class NextLevel { public int tier; public String name, threshold, remaining; }

    public static class MyLevelResponse {
        public boolean success;
        public String source;
        public String total, iconUrl, name, color;
        public int tier;                     // 0 = no level yet
        public String ladder;
        public NextLevel next;
        public List<LevelTier> tiers;
        /**
         * The check is tier above 0, and tier reads 0 when the JSON omits it, so a missing tier
         * means no level.
         */
        public boolean hasLevel() { return tier > 0; }
    }

    /** Public profile with voice room, agency and top supporters. */
    public static class PublicProfileResponse extends MeResponse {
        public RoomRef voiceRoom;
        public List<Supporter> topSupporters;
        public boolean isOnline;
        public AgencyRef agency;
    }

    public static class RoomRef { public String id; public String name; }

    public static class Supporter {
        public int rank;
        public String id, name, avatarUrl;
        public String diamonds;
        public Decoration frame;
    }

    /**
     * Same core fields as Supporter plus a badge and a level.
     */
    public static class SupporterRow {
        public int rank;
        public String id, name, avatarUrl, diamonds;
        public Decoration frame, badge;
        public Level level;
    }

    public static class SupportersResponse {
        public boolean success;
        public String period;
        /**
         * top and list are two separate lists of the same row type.
         */
        public List<SupporterRow> top;
        public List<SupporterRow> list;
    }

    /* -------- Reports -------- */

    public static class ReportReason { public String key, label; }
    public static class ReportReasonsResponse { public boolean success; public List<ReportReason> reasons; }

    public static class ReportRequest {
        public String reason, title, details;
        /**
         * The argument order is reason, title, details.
         */
        public ReportRequest(String r, String t, String d) { reason = r; title = t; details = d; }
    }

    public static class BlockResponse { public boolean success; public boolean blocked; }

    /* -------- Chat -------- */

    public static class UnreadResponse { public boolean success; public int unread; }

    public static class ChatPeer {
        public String id, name, avatarUrl, country;
        /**
         * Unlike User.verified, this is a primitive and reads false when absent.
         */
        public boolean verified;
        public boolean online;
        public boolean isMe;
        public Level level;
        public String lastActiveAt;
    }

    public static class AgencyRef { public String id; public String name; }

    public static class ChatConversation {
        public String id;
        public ChatPeer peer;
        public String lastMessage;
        public String lastMessageAt;
        public boolean lastFromMe;
        public int unread;
    }

    public static class ChatListResponse {
        public boolean success;
        public List<ChatConversation> conversations;
        public int total;
    }

    public static class ChatLine {
        public String id;
        public String type;
        public String text;
        public String mediaUrl;
        public boolean mine;
        public String createdAt;
        public String readAt;
    }

    public static class ChatMessagesResponse {
        public boolean success;
        public List<ChatLine> messages;
    }

    public static class ChatFee {
        public String perMessage;
        public boolean imageEnabled;
        /**
         * image and video fees are strings like perMessage and are read through amount().
         */
        public String image;
        public boolean videoEnabled;
        public String video;

        /** parses a whole-number amount string safely; 0 when null or invalid */
        public long amount(String s) {
            if (s == null) return 0;
            try { return Long.parseLong(s); } catch (NumberFormatException e) { return 0; }
        }
        /**
         * A text fee counts as paid only when perMessage parses to a positive whole number; e.g. 5
         * is paid, while 0, null or 2.5 are free.
         */
        public boolean paidText() { return amount(perMessage) > 0; }
    }

    public static class ChatOpenResponse {
        public boolean success;
        public String conversationId;
        public ChatPeer peer;
        public ChatFee fee;
        /**
         * Nests a full ChatMessagesResponse, so opening a conversation returns message lines
         * together with the peer and the fee.
         */
        public ChatMessagesResponse messages;
    }

    public static class ImageUpload { public String url; }

    public static class SendMessageRequest {
        public String text;
        public SendMessageRequest(String t) { text = t; }
    }

    public static class SendMediaRequest {
        public String type, mediaUrl;
        public SendMediaRequest(String t, String u) { type = t; mediaUrl = u; }
    }

    public static class SendMessageResponse {
        public boolean success;
        public String conversationId;
        public ChatLine message;
    }

    public static class SendMediaResponse {
        public boolean success;
        /**
         * charged is a string amount, like the fee fields.
         */
        public String charged;
    }

    public static class ChatMediaUpload {
        public boolean success;
        public String url;
        public String type;
    }

    /* -------- Calls -------- */

    public static class CanCallResponse {
        public boolean success;
        public boolean canCall;
        public String reason;
        public String ratePerMin;
        public int affordableMinutes;
        public boolean iPay;
    }

    /* ================= Error envelope ================= */

    public static class ApiError {
        /**
         * Gson fills an Object field with whatever it finds: a JSON string becomes a String, an
         * array becomes a List, and a number becomes a Double, which is why readable() checks the
         * type.
         */
        @SerializedName("message")
        public Object message;     // a string or a list of strings
        public int statusCode;

        public String readable() {
            // A null message gives a fixed fallback text.
            if (message == null) return "Something went wrong";
            // Each list element becomes text through String.valueOf, and the parts are joined with
            // a comma and a space; e.g. the list a, b becomes the text a, b.
            if (message instanceof List)
                return ((List<?>) message).stream().map(String::valueOf)
                        .collect(java.util.stream.Collectors.joining(", "));
            // Any other type is printed as is; a number read as Double shows with a decimal point,
            // e.g. 400 becomes 400.0.
            return String.valueOf(message);
        }
    }

    public static class SimpleResponse { public boolean success; public String message; }

    public static class AppLinksResponse {
        /**
         * links maps keys to URLs, while details carries name and description for each link as
         * well.
         */
        public Map<String, String> links;
        public List<LinkDetail> details;
    }

    public static class LinkDetail {
        public String key, name, url, description;
    }

    /* -------- Location / device -------- */

    public static class LocationRequest {
        public String installId, countryCode, country, city, district;
        /**
         * Boxed, so a position that is not known is sent as null rather than 0.
         */
        public Double latitude, longitude;
    }

    public static class FcmTokenRequest {
        public String installId, fcmToken;
        public FcmTokenRequest(String installId, String fcmToken) {
            this.installId = installId; this.fcmToken = fcmToken;
        }
    }

    public static class AvatarResponse { public boolean success; public String avatarUrl; }

    /* ================= Last provider ================= */

    public static class LastProviderResponse {
        public boolean success;
        public String provider;
    }

    /* ================= Remote config ================= */

    public static class AppConfig {
        /**
         * The field initializers in the nested classes below apply whenever Gson builds that
         * object, but a sub-object missing from the JSON leaves its field here null; safeDefault
         * fills five of them.
         */
        public boolean debugFlagEnabled;
        public Map<String, String> links;
        public Currency currency;
        public String shareMessage;
        public String welcomeMessage;
        public HomeNotice homeNotice;
        public GiftTicker giftTicker;
        public AudioTuning audio;
        public AvatarFrames avatarFrames;
        public String resellerChatTemplate;
        public SignupBonus signupBonus;
        public Maintenance maintenance;
        public UpdateInfo update;
        public Features features;
        public Limits limits;
        public Pk pk;

        /**
         * Default config whose maintenance, update, features, limits and
         * signup-bonus sub-objects are never null.
         */
        public static AppConfig safeDefault() {
            // currency, homeNotice, giftTicker, audio, avatarFrames, links and pk stay null here,
            // so readers of those still need null checks.
            AppConfig c = new AppConfig();
            c.maintenance = new Maintenance();
            c.update = new UpdateInfo();
            c.features = new Features();
            c.limits = new Limits();
            c.signupBonus = new SignupBonus();
            return c;
        }

        public static class Maintenance { public boolean active; public String message; }
        public static class UpdateInfo {
            public boolean available, required;
            /**
             * Version numbers are ints, while latestVersionName and message are strings.
             */
            public int latestVersion, minVersion;
            public String latestVersionName, message;
        }

        /** Feature flags. */
        public static class Features {
            /** Default ON. */
            public boolean secureChat = true;
            /** Default ON. */
            public boolean secureLive = true;
            /** Default ON. */
            public boolean secureVoiceRoom = true;
            /** Default OFF. */
            public boolean secureHostExempt = false;
            /**
             * voiceRoom through share carry no doc comment; the values set here are the ones that
             * hold when a key is missing from the JSON.
             */
            public boolean voiceRoom = true;
            public boolean live = true;
            /** Default OFF. */
            public boolean audioLive = false;
            /** Default OFF. */
            public boolean pk = false;
            public boolean facebookLogin = false;
            public boolean tiktokLogin = false;
            public boolean games = true;
            public boolean shop = true;
            public boolean storeTheme = true;
            public boolean storeEntry = true;
            public boolean storeKing = true;
            public boolean storeCrown = true;
            public boolean storeVvip = true;
            public boolean storeVip = true;
            public boolean share = true;
            /** Default OFF. */
            public boolean chatGiftIcon = false;
            /** Default OFF. */
            public boolean giftAllowHost = false;
            /** Default OFF. */
            public boolean giftAllowAgency = false;
            /** Default OFF. */
            public boolean personalCall = false;
            /** Default ON. */
            public boolean resellerRecharge = true;
            /** Default OFF. */
            public boolean hostCenter = false;
            /** Default OFF. */
            public boolean agencyCenter = false;
            /** Default ON. */
            public boolean resellerCenter = true;
            /** Default ON. */
            public boolean sellerDeposit = true;
            /** Read by Profile_Fragment's withdraw row and My_Wallet_Activity. Default OFF. */
            public boolean withdraw = false;
        }

        /** Client-side input limits. */
        public static class Limits {
            /** Profile name. Default 32. */
            public int nameMaxLength = 32;
            /** Profile bio. Default 150. */
            public int bioMaxLength = 150;
        }

        /**
         * diamonds is a long, and enabled reads false unless sent.
         */
        public static class SignupBonus { public boolean enabled; public long diamonds; }
        /**
         * Currency defaults to code BDT and symbol ৳ when the object is present but those keys are
         * missing.
         */
        public static class Currency { public String code = "BDT", symbol = "৳"; }

        public static class HomeNotice {
            public boolean enabled = true;
            public String text = "";
            public String animation = "MARQUEE_LEFT";
            public int speed = 55;
            public int textSize = 12;
            public String textColor = "#FFFFFF";
            public int angle = 0;
            /**
             * colors has no initial value and stays null unless the JSON sends a list.
             */
            public List<String> colors;
        }

        public static class GiftTicker {
            public int speed = 110;
            public int textSize = 12;
        }

        public static class AudioTuning {
            public String scenario = "GAME_STREAMING";
            public int ainsMaxPeople = 8;
            public String params = "";
        }

        public static class AvatarFrames {
            /**
             * Each frame is null unless the JSON supplies it.
             */
            public PackageFrame crown, king, vip, vvip;
        }
        public static class PackageFrame {
            public String url;
            public String type;
        }

        /** PK settings. */
        public static class Pk {
            /**
             * This enabled flag is separate from Features.pk; the two are read from different
             * places in the JSON.
             */
            public boolean enabled;
            /**
             * durationsMin has no default, so it is null when absent, while the settings below
             * keep the values shown.
             */
            public List<Integer> durationsMin;
            public int countdownSeconds = 5;
            public int seatsPerSide = 6;
            public String whoCanStart = "HOST";
            public int inviteTimeoutSec = 20;
            public boolean crossSeatRequest = true;
        }
    }

    /* ================= Request bodies ================= */

    public static class UpdateProfileRequest {
        /**
         * All fields are nullable strings, and Gson's default settings leave out null fields, so
         * only the fields a caller sets are sent.
         */
        public String name, gender, country, countryCode, dateOfBirth,
                address, bio, avatarUrl;
    }

}
