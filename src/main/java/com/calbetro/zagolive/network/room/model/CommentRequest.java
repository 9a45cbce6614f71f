/*
 * Request body for posting a comment to a live stream. The constructor sets the stream id, title,
 * message, image and type. deviceType starts as "android" unless setDeviceType changes it. Gson
 * writes each field under its annotated key and, with default settings, leaves out fields that are
 * null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class CommentRequest {
    @SerializedName("live_streaming_id")
    private String liveStreamingId;

    @SerializedName("comment_title")
    private String commentTitle;

    @SerializedName("comment_message")
    private String commentMessage;

    @SerializedName("comment_img")
    private String commentImg;

    /**
     * The field initializer runs before the constructor body, so every request built with the
     * constructor carries this value.
     */
    @SerializedName("device_type")
    private String deviceType = "android";

    @SerializedName("comment_type")
    private String commentType;

    /**
     * No argument is checked. Null arguments are stored as given, and Gson omits such fields from
     * the JSON by default.
     */
    public CommentRequest(String liveStreamingId, String commentTitle, String commentMessage, String commentImg, String commentType) {
        this.liveStreamingId = liveStreamingId;
        this.commentTitle = commentTitle;
        this.commentMessage = commentMessage;
        this.commentImg = commentImg;
        this.commentType = commentType;
    }

    public String getLiveStreamingId() {
        return liveStreamingId;
    }

    public void setLiveStreamingId(String liveStreamingId) {
        this.liveStreamingId = liveStreamingId;
    }

    public String getCommentTitle() {
        return commentTitle;
    }

    public void setCommentTitle(String commentTitle) {
        this.commentTitle = commentTitle;
    }

    public String getCommentMessage() {
        return commentMessage;
    }

    public void setCommentMessage(String commentMessage) {
        this.commentMessage = commentMessage;
    }

    public String getCommentImg() {
        return commentImg;
    }

    public void setCommentImg(String commentImg) {
        this.commentImg = commentImg;
    }



    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getCommentType() {
        return commentType;
    }

    public void setCommentType(String commentType) {
        this.commentType = commentType;
    }

}
