package com.calbetro.zagolive.room;

import com.calbetro.zagolive.network.model.RoomModels;

/**
 * One in-room chat message. Its {@link #type} decides how it is handled:
 * chat text, joins, gifts, system notices, follow lines, seat requests,
 * emoji, control signals and the local follow card.
 */
public class ChatMessage {
    /** Chat text. */
    public static final String TYPE_TEXT = "TEXT";
    /** A viewer joined. */
    public static final String TYPE_JOIN = "JOIN";
    /** An audience member asks for a seat. */
    public static final String TYPE_SEAT_REQUEST = "SEAT_REQUEST";
    /** A gift was sent. */
    public static final String TYPE_GIFT = "GIFT";
    /** System notice line. */
    public static final String TYPE_SYSTEM = "SYSTEM";
    /** A control signal (see the {@code SIG_*} values in {@link #sig}). */
    public static final String TYPE_SIGNAL = "SIGNAL";
    /** Someone followed the host. */
    public static final String TYPE_FOLLOW = "FOLLOW";
    /** Visitor follow card with the host's name and avatar. */
    public static final String TYPE_FOLLOW_CARD = "FOLLOW_CARD";
    /** An emoji was sent; {@link #emojiIndex} tells which. */
    public static final String TYPE_EMOJI = "EMOJI";

    // SIGNAL `sig` values
    public static final String SIG_KICKED = "KICKED";
    public static final String SIG_LOCK = "LOCK";
    public static final String SIG_SEATS = "SEATS";
    public static final String SIG_ENDED = "ENDED";
    public static final String SIG_ADMINS = "ADMINS";
    public static final String SIG_INVITE = "INVITE";
    public static final String SIG_INVITE_REPLY = "INVITE_REPLY";

    /** Whether the type is one that travels over the wire. */
    public static boolean isWireType(String t) {
        // FOLLOW_CARD is not in this list; it exists only locally.
        return TYPE_TEXT.equals(t) || TYPE_JOIN.equals(t) || TYPE_GIFT.equals(t)
                || TYPE_SYSTEM.equals(t) || TYPE_SIGNAL.equals(t)
                || TYPE_FOLLOW.equals(t) || TYPE_SEAT_REQUEST.equals(t)
                || TYPE_EMOJI.equals(t);
    }

    public String type;
    public String name;
    public String avatarUrl;
    public String m;           // text body (TEXT/SYSTEM), host name for FOLLOW
    /** EMOJI type — index into the emoji list. */
    public int emojiIndex;
    public String giftName;    // GIFT type
    /** Small icon shown on the gift line. */
    public String giftIcon;
    public String giftUrl;
    public String giftType;
    public int giftCount;      // GIFT type
    public String receiverName;
    public long giftPrice;
    public long giftDiamonds;

    public boolean silent;
    /**
     * transient keeps the field out of Java serialization and out of serializers that honour the
     * modifier.
     */
    public transient boolean failed; // not on the wire — UI state for the row

    public String level;         // e.g. "Lv.6" — empty → no chip
    /** Level chip background colour as a hex string. */
    public String levelColor;
    /** Level icon URL. */
    public String levelIcon;
    /** Badge animation URL shown in the name row. */
    public String badgeUrl;
    /** Asset kind of {@link #badgeUrl}. */
    public String badgeType;
    public String entryType;
    public String entryUrl;
    public boolean accepted;
    public String sig;         // e.g. "KICKED"; null for ordinary messages
    /** Target user id of a signal. */
    public String targetId;

    /**
     * With type left null, every is* check is false, and the adapter renders the row as plain text
     * from m.
     */
    public ChatMessage() {}

    public static ChatMessage text(String message, RoomModels.RoomOwner me) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_TEXT;
        m.m = message;
        // With no sender, the row has no name or avatar and shows only the body.
        if (me != null) { m.name = me.name; m.avatarUrl = me.avatarUrl; }
        return m;
    }

    public static ChatMessage join(String name, String avatarUrl,
                                   String entryUrl, String entryType) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_JOIN;
        m.name = name;
        m.avatarUrl = avatarUrl;
        m.entryUrl = entryUrl;
        m.entryType = entryType;
        return m;
    }

    /** Seat request line carrying the applicant's name and avatar. */
    public static ChatMessage seatRequest(String name, String avatarUrl) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_SEAT_REQUEST;
        m.name = name;
        m.avatarUrl = avatarUrl;
        return m;
    }

    /** An emoji message with the sender's name and avatar. */
    public static ChatMessage emoji(int index, RoomModels.RoomOwner me) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_EMOJI;
        m.emojiIndex = index;
        if (me != null) { m.name = me.name; m.avatarUrl = me.avatarUrl; }
        return m;
    }

    public boolean isEmoji() { return TYPE_EMOJI.equals(type); }

    public static ChatMessage system(String message) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_SYSTEM;
        m.m = message;
        return m;
    }

    public static ChatMessage gift(String senderName, String giftName,
                                   String giftIcon, int count, String receiverName) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_GIFT;
        m.name = senderName;
        m.giftName = giftName;
        m.giftIcon = giftIcon;
        // The count is clamped so it is never below 1; for example, 0 or -5 becomes 1.
        m.giftCount = Math.max(1, count);
        m.receiverName = receiverName;
        return m;
    }

    public static ChatMessage gift(String senderName, String giftName,
                                   String giftIcon, String giftUrl, String giftType,
                                   int count, String receiverName) {
        // Delegates so the same count clamp applies.
        ChatMessage m = gift(senderName, giftName, giftIcon, count, receiverName);
        m.giftUrl = giftUrl;
        m.giftType = giftType;
        return m;
    }

    /** Follow line: the follower's name and avatar, the host's name as body. */
    public static ChatMessage follow(RoomModels.RoomOwner me, String hostName) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_FOLLOW;
        // Here m holds the host's name, not chat text.
        m.m = hostName;
        if (me != null) { m.name = me.name; m.avatarUrl = me.avatarUrl; }
        return m;
    }

    /** Visitor follow card with the host's avatar and name. */
    public static ChatMessage followCard(String avatarUrl, String hostName) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_FOLLOW_CARD;
        // name holds the host's name here, not the sender's.
        m.name = hostName;
        m.avatarUrl = avatarUrl;
        return m;
    }

    public boolean isFollow() { return TYPE_FOLLOW.equals(type); }

    public boolean isFollowCard() { return TYPE_FOLLOW_CARD.equals(type); }

    /** A control signal with its target user id. */
    public static ChatMessage signal(String sig, String targetId) {
        ChatMessage m = new ChatMessage();
        m.type = TYPE_SIGNAL;
        m.sig = sig;
        // targetId says which user the signal is for.
        m.targetId = targetId;
        return m;
    }

    public boolean isSignal() { return TYPE_SIGNAL.equals(type); }

    public boolean isGift() { return TYPE_GIFT.equals(type); }

    public boolean isJoin() { return TYPE_JOIN.equals(type); }

    public boolean isSystem() { return TYPE_SYSTEM.equals(type); }

    public boolean isSeatRequest() { return TYPE_SEAT_REQUEST.equals(type); }
}
