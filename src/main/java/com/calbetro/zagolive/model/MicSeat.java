/*
 * Mutable state for one numbered mic seat: who sits there, their image and frame, the lock,
 * occupied and mute flags, an active emoji, a gift total, a local-update timestamp, an audio UID
 * and speaking state. It holds no logic; every field is read and written through plain getters and
 * setters. Callers therefore keep related fields consistent themselves, for example clearing the
 * user fields when they set occupied to false.
 */
package com.calbetro.zagolive.model;

public class MicSeat {
    private int micNumber;
    /**
     * Neither constructor takes userId, so it stays null until setUserId is called.
     */
    private String userId;
    private String userName;
    private String userImage;
    private boolean isLocked;
    private boolean isOccupied;
    private boolean isMuted;
    private String userFrame;
    private String activeEmojiUrl;
    /**
     * Starts at 0 and is only replaced whole by setGiftTotal; nothing in this class adds to it.
     */
    private long giftTotal = 0;
    // Timestamp of the last local update
    private long lastLocalUpdateTime = 0;
    
    // Agora UID of the seat's user
    private Integer agoraUid;
    
    //speaking flag and its tracking
    private boolean isSpeaking;
    /**
     * setSpeaking does not touch this, so a caller that marks a seat as speaking must store the
     * time separately.
     */
    private long lastSpeakingTime = 0;

    /**
     * Leaves userFrame, userId, activeEmojiUrl and agoraUid null, and isMuted and isSpeaking
     * false.
     */
    public MicSeat(int micNumber, String userName, String userImage, boolean isLocked, boolean isOccupied) {
        this.micNumber = micNumber;
        this.userName = userName;
        this.userImage = userImage;
        this.isLocked = isLocked;
        this.isOccupied = isOccupied;
    }

    /**
     * Same as the five-argument constructor, plus the frame.
     */
    public MicSeat(int micNumber, String userName, String userImage, boolean isLocked, boolean isOccupied, String userFrame) {
        this.micNumber = micNumber;
        this.userName = userName;
        this.userImage = userImage;
        this.isLocked = isLocked;
        this.isOccupied = isOccupied;
        this.userFrame = userFrame;
    }

    public String getActiveEmojiUrl() { return activeEmojiUrl; }
    public void setActiveEmojiUrl(String activeEmojiUrl) { this.activeEmojiUrl = activeEmojiUrl; }
    
    public long getGiftTotal() { return giftTotal; }
    public void setGiftTotal(long giftTotal) { this.giftTotal = giftTotal; }

    public String getUserFrame() {
        return userFrame;
    }

    public void setUserFrame(String userFrame) {
        this.userFrame = userFrame;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public void setMuted(boolean muted) {
        isMuted = muted;
    }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public int getMicNumber() { return micNumber; }
    public void setMicNumber(int micNumber) { this.micNumber = micNumber; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserImage() { return userImage; }
    public void setUserImage(String userImage) { this.userImage = userImage; }
    public boolean isLocked() { return isLocked; }
    public void setLocked(boolean locked) { isLocked = locked; }
    public boolean isOccupied() { return isOccupied; }
    public void setOccupied(boolean occupied) { isOccupied = occupied; }
    
    public long getLastLocalUpdateTime() { return lastLocalUpdateTime; }
    public void setLastLocalUpdateTime(long lastLocalUpdateTime) { this.lastLocalUpdateTime = lastLocalUpdateTime; }
    
    public Integer getAgoraUid() { return agoraUid; }
    /**
     * Boxed, so it stays null until set; unboxing a null value to int throws NullPointerException.
     */
    public void setAgoraUid(Integer agoraUid) { this.agoraUid = agoraUid; }

    //speaking tracking logic 
    public boolean isSpeaking() { return isSpeaking; }
    public void setSpeaking(boolean speaking) { isSpeaking = speaking; }

    public long getLastSpeakingTime() { return lastSpeakingTime; }
    public void setLastSpeakingTime(long lastSpeakingTime) { this.lastSpeakingTime = lastSpeakingTime; }
}
