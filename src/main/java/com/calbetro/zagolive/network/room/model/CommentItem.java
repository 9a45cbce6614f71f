/*
 * Chat comment in a live stream, built either by Gson from the comment JSON or locally through the
 * two constructors. Besides the API fields it carries display state: a paging cursor, an expanded
 * flag, a level name, gradient colors for the username and the exclusive nickname, chat bubble and
 * SVIP icon URLs, a welcome color and an SVGA animation entity. Mentions arrive either as a list
 * or as one id and name pair, and getMentions merges the two shapes into one list. The has checks
 * decide whether a styling feature applies by requiring non-empty values.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;
import com.opensource.svgaplayer.SVGAVideoEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Only some API fields have setters. commentTitle, createdAt and liveStreamingId are set by
 * neither the constructors nor any setter, so only Gson fills them.
 */
public class CommentItem {
    /**
     * Held as a long, so ids above the int range parse without overflow.
     */
    @SerializedName("id")
    private long id;
    @SerializedName("user_id")
    private String userId;
    @SerializedName("comment_title")
    private String commentTitle;
    @SerializedName("comment_message")
    private String commentMessage;
    @SerializedName("comment_img")
    private String commentImg;
    @SerializedName("live_streaming_id")
    private String liveStreamingId;
    @SerializedName("comment_type")
    private String commentType;
    @SerializedName("created_at")
    private String createdAt;
    @SerializedName("name")
    private String userName;
    @SerializedName("profile_img")
    private String profileImg;
    @SerializedName("profile_frame")
    private String profileFrame;

    // Cursor id, -1 when unset
    private long afterId = -1;

    // Expanded state
    private boolean isExpanded = false;

    // Level fields
    @SerializedName("level_id")
    private int levelId;
    @SerializedName("level_icon")
    private String levelIcon;

    // Level display information (not from API)
    private String levelName;

    // Mention fields
    @SerializedName("mentioned_user_id")
    private String mentionedUserId;
    /**
     * Paired with mentionedUserId. getMentions turns the pair into a one-element list only when
     * both values are non-empty.
     */
    @SerializedName("mentioned_name")
    private String mentionedName;

    // Mentions array (single or multiple)
    @SerializedName("mentions")
    private List<MentionItem> mentions;

    // SVGA video entity for animations (transient to avoid serialization)
    private transient com.opensource.svgaplayer.SVGAVideoEntity videoEntity;

    // Default constructor for Gson
    public CommentItem() {
    }

    // Constructor with parameters (simple)
    public CommentItem(long id, String userId, String userName, String commentMessage, String profileImg,
                       String profileFrame, String commentType) {
        // Builds a local comment without level data: levelId stays 0 and levelIcon stays null,
        // while levelName is set to an empty string instead of being left null.
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.commentMessage = commentMessage;
        this.profileImg = profileImg;
        this.profileFrame = profileFrame;
        this.commentType = commentType;
        this.isExpanded = false;
        this.levelName = "";
    }

    // Constructor with parameters including levelId, levelIcon, and commentType
    public CommentItem(long id, String userId, String userName, String commentMessage, String profileImg,
                       String profileFrame, int levelId, String levelIcon, String commentType) {
        // Same as the simple constructor, plus level id and icon. createdAt, commentTitle and
        // mentions stay null.
        this.id = id;
        this.userId = userId;
        this.userName = userName;
        this.commentMessage = commentMessage;
        this.profileImg = profileImg;
        this.profileFrame = profileFrame;
        this.levelId = levelId;
        this.levelIcon = levelIcon;
        this.commentType = commentType;
        this.isExpanded = false;
        // levelName starts empty in both constructors. A Gson-built item, made through the no-arg
        // constructor, keeps null here until setLevelName is called.
        this.levelName = "";
    }

    // Getters
    public SVGAVideoEntity getVideoEntity() {
        // Null until setVideoEntity is called. The field is transient, so by default Gson neither
        // reads nor writes it, and a parsed item starts with null.
        return videoEntity;
    }

    public void setVideoEntity(SVGAVideoEntity videoEntity) {
        this.videoEntity = videoEntity;
    }

    public String getMentionedUserId() {
        return mentionedUserId;
    }

    public void setMentionedUserId(String mentionedUserId) {
        this.mentionedUserId = mentionedUserId;
    }

    public String getMentionedName() {
        return mentionedName;
    }

    public void setMentionedName(String mentionedName) {
        this.mentionedName = mentionedName;
    }

    /**
     * Uses the mentions array whenever the JSON had one, even an empty array. It falls back to the
     * single mention pair only when the array is null.
     */
    public List<MentionItem> getMentions() {
        if (mentions != null) {
            return mentions;
        }
        // Fall back to the single mention fields
        List<MentionItem> list = new ArrayList<>();
        // Example: mentionedUserId "42" with an empty mentionedName gives an empty list, because
        // both values must be non-empty.
        if (mentionedUserId != null && !mentionedUserId.isEmpty() && mentionedName != null && !mentionedName.isEmpty()) {
            list.add(new MentionItem(mentionedUserId, mentionedName));
        }
        return list;
    }

    public void setMentions(List<MentionItem> mentions) {
        this.mentions = mentions;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }

    public void setProfileFrame(String profileFrame) {
        this.profileFrame = profileFrame;
    }

    public String getLiveStreamingId() {
        return liveStreamingId;
    }

    public String getUserId() {
        return userId;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public String getCommentMessage() {
        return commentMessage;
    }

    public String getCommentImg() {
        return commentImg;
    }

    public void setCommentImg(String commentImg) {
        this.commentImg = commentImg;
    }

    public String getCommentType() {
        return commentType;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUserName() {
        return userName;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public String getProfileFrame() {
        return profileFrame;
    }

    public long getAfterId() {
        return afterId;
    }

    /**
     * afterId stays at -1 until this is called, for Gson-parsed and constructor-built items alike.
     * Gson uses the no-arg constructor, so the field initializer runs there too.
     */
    public void setAfterId(long afterId) {
        this.afterId = afterId;
    }

    // Expanded state getter/setter
    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    // Level information getters/setters
    public int getLevelId() {
        return levelId;
    }

    public void setLevelId(int levelId) {
        this.levelId = levelId;
    }

    public String getLevelIcon() {
        return levelIcon;
    }

    public void setLevelIcon(String levelIcon) {
        this.levelIcon = levelIcon;
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String levelName) {
        this.levelName = levelName;
    }

    public void setCommentMessage(String commentMessage) {
        this.commentMessage = commentMessage;
    }

    // Colored username gradient colors
    private String coloredUsernameColor1;
    private String coloredUsernameColor2;

    public String getColoredUsernameColor1() { return coloredUsernameColor1; }
    public void setColoredUsernameColor1(String c) { this.coloredUsernameColor1 = c; }
    public String getColoredUsernameColor2() { return coloredUsernameColor2; }
    public void setColoredUsernameColor2(String c) { this.coloredUsernameColor2 = c; }
    /**
     * True only when both gradient colors are non-null and non-empty. For example, color1 set with
     * color2 empty counts as no colored name.
     */
    public boolean hasColoredUsername() {
        return coloredUsernameColor1 != null && !coloredUsernameColor1.isEmpty()
            && coloredUsernameColor2 != null && !coloredUsernameColor2.isEmpty();
    }

    // Exclusive Nickname fields
    private String exclusiveNicknameColor1;
    private String exclusiveNicknameColor2;

    public String getExclusiveNicknameColor1() { return exclusiveNicknameColor1; }
    public void setExclusiveNicknameColor1(String c) { this.exclusiveNicknameColor1 = c; }
    public String getExclusiveNicknameColor2() { return exclusiveNicknameColor2; }
    public void setExclusiveNicknameColor2(String c) { this.exclusiveNicknameColor2 = c; }
    /**
     * Applies the same two-color rule as hasColoredUsername to the exclusive nickname colors.
     */
    public boolean hasExclusiveNickname() {
        return exclusiveNicknameColor1 != null && !exclusiveNicknameColor1.isEmpty()
            && exclusiveNicknameColor2 != null && !exclusiveNicknameColor2.isEmpty();
    }

    // Chat bubble and SVIP special icon
    private String chatBubbleUrl;
    private String svipSpecialIconUrl;

    public String getSvipSpecialIconUrl() { return svipSpecialIconUrl; }
    public void setSvipSpecialIconUrl(String url) { this.svipSpecialIconUrl = url; }
    /**
     * Checks only that the URL is present and non-empty. The string's content is not validated.
     */
    public boolean hasSvipSpecialIcon() { return svipSpecialIconUrl != null && !svipSpecialIconUrl.isEmpty(); }

    // Welcome Message Color
    private String welcomeMessageColor;

    /**
     * Unlike the gradient fields, this color has no has check, so callers see null until it is
     * set.
     */
    public String getWelcomeMessageColor() { return welcomeMessageColor; }
    public void setWelcomeMessageColor(String welcomeMessageColor) { this.welcomeMessageColor = welcomeMessageColor; }


    /**
     * The bubble URL likewise has no has check and is null until set.
     */
    public String getChatBubbleUrl() { return chatBubbleUrl; }
    public void setChatBubbleUrl(String chatBubbleUrl) { this.chatBubbleUrl = chatBubbleUrl; }


    /**
     * Mention item - represents a single user mention in the comment
     */
    public static class MentionItem implements Serializable {
        /**
         * Uses the same user_id and name keys as the parent comment, so each mentions entry parses
         * just these two fields.
         */
        @SerializedName("user_id")
        private String userId;
        @SerializedName("name")
        private String name;

        // Default constructor
        public MentionItem() {
        }

        // Constructor with parameters
        public MentionItem(String userId, String name) {
            // getMentions calls this to wrap the single mention pair. Values are stored without
            // checks.
            this.userId = userId;
            this.name = name;
        }

        // Getters
        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

}
