/*
 * Holds the fields of a voice-room request body; Gson writes the public fields under their
 * snake_case keys. Callers can fill them through the constructor or set them directly.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class VoiceRoomRequest {

    @SerializedName("user_id")
    public String userId;

    @SerializedName("room_name")
    public String roomName;

    @SerializedName("room_description")
    public String roomDescription;

    @SerializedName("room_type")
    public String roomType;

    @SerializedName("room_password")
    public String roomPassword;

    @SerializedName("room_image")
    public String roomImage;

    /**
     * Held as a String, so a mic count such as 8 goes out as the JSON string "8" rather than a
     * number.
     */
    @SerializedName("total_mics")
    public String totalMics;

    @SerializedName("room_tag")
    public String roomTag;

    @SerializedName("room_id")
    public String roomId;

    @SerializedName("announcement")
    public String announcement;

    public VoiceRoomRequest() {}

    /**
     * Sets only seven fields; roomTag, roomId and announcement stay null until assigned directly.
     */
    public VoiceRoomRequest(String userId, String roomName, String roomDescription,
                            String roomType, String roomPassword, String roomImage, String totalMics) {
        this.userId = userId;
        this.roomName = roomName;
        this.roomDescription = roomDescription;
        this.roomType = roomType;
        this.roomPassword = roomPassword;
        this.roomImage = roomImage;
        this.totalMics = totalMics;
    }
}
