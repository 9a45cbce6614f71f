/*
 * Gson reply for a comment fetch: success flag, message, the CommentItem list, a data hash and
 * whether the stream is still live.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetCommentsResponse {
    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private List<CommentItem> data;

    /**
     * No comparison happens here. The hash is only stored and returned.
     */
    @SerializedName("data_hash")
    private String dataHash;

    @SerializedName("is_live")
    private boolean isLive;

    public boolean isLive() {
        return isLive;
    }

    public String getDataHash() {
        return dataHash;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public List<CommentItem> getData() {
        return data;
    }
}
