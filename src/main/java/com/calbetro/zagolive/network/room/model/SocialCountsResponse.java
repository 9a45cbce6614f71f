/*
 * Public-field holder for a user's follower, following, visitor and friend counts, plus a success
 * flag. Each count reads as 0 when its key is missing.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class SocialCountsResponse {

    @SerializedName("success")
    public boolean success;

    @SerializedName("followers_count")
    public int followersCount;

    @SerializedName("following_count")
    public int followingCount;

    @SerializedName("visitors_count")
    public int visitorsCount;

    @SerializedName("friends_count")
    public int friendsCount;
}
