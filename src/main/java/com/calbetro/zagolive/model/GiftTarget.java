package com.calbetro.zagolive.model;

/**
 * One recipient row of the voice-room gift panel: the room host or a seated user. avatar is a full
 * URL or a path relative to ApiClient.PROFILE_IMG_URL.
 */
public class GiftTarget {
    private final String avatar;
    private final boolean host;
    private final String status;
    private boolean selected;

    public GiftTarget(String avatar, boolean host, String status) {
        this.avatar = avatar;
        this.host = host;
        this.status = status;
    }

    public String getAvatar() { return avatar; }
    public boolean isHost() { return host; }
    public String getStatus() { return status; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
}
