/*
 * Gson model for a paged list of social users: the top-level object carries a success flag, a
 * message, per-category counts, the user list and paging data, and each list entry nests account,
 * profile, decoration and interaction blocks. Absent objects deserialize to null and absent
 * numbers or booleans to 0 or false, so callers must null-check each nested block before reading
 * it.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SocialUserListResponse {
    @SerializedName("success") public boolean success;
    @SerializedName("message") public String message;
    @SerializedName("social_counts") public SocialCounts socialCounts;
    /**
     * The list is read from either "data" or "users"; if a payload has both keys, Gson keeps
     * whichever appears last. On output it is written as "data".
     */
    @SerializedName(value = "data", alternate = "users") public List<SocialUser> users;
    @SerializedName("pagination") public Pagination pagination;

    public static class SocialUser {
        @SerializedName("active_decorations") public ActiveDecorations activeDecorations;
        /**
         * Unlike the top-level "users" key, which holds an array, this key holds a single object
         * for each entry.
         */
        @SerializedName("users") public UserBase users;
        @SerializedName("user_profile") public UserProfile userProfile;
        @SerializedName("interaction_info") public InteractionInfo interactionInfo;

        public static class ActiveDecorations {
            @SerializedName("frame") public String frame;
        }
        public static class UserBase {
            @SerializedName(value = "user_id", alternate = {"id"}) public String userId;
            @SerializedName("credits") public String credits;
            @SerializedName("account_status") public String accountStatus;
            /**
             * Any of three keys fills this flag. Gson reads a JSON string here with
             * Boolean.parseBoolean, so only "true" in any case gives true, and a numeric value
             * such as 1 fails to parse.
             */
            @SerializedName(value = "is_online", alternate = {"online_status", "is_active"}) public boolean isOnline;
        }
        public static class UserProfile {
            @SerializedName("name") public String name;
            @SerializedName("profile_img") public String profileImg;
            @SerializedName("profile_img_full_url") public String profileImgFullUrl;
            @SerializedName("gender") public String gender;
            @SerializedName("dob") public String dob;
            @SerializedName("country") public String country;
            @SerializedName("user_bio") public String userBio;
        }
        public static class InteractionInfo {
            @SerializedName(value = "last_interaction_at", alternate = {"last_visit_at"}) public String lastInteractionAt;
        }
    }

    public static class SocialCounts {
        @SerializedName("followers_count") public int followersCount;
        @SerializedName("visitors_count") public int visitorsCount;
        @SerializedName("friends_count") public int friendsCount;
        @SerializedName("following_count") public int followingCount;
    }

    public static class Pagination {
        @SerializedName("current_page") public int currentPage;
        @SerializedName("per_page") public int perPage;
        @SerializedName("total") public int total;
        @SerializedName("total_pages") public int totalPages;
        /**
         * Kept as sent; nothing here derives it from currentPage and totalPages.
         */
        @SerializedName("has_next") public boolean hasNext;
        @SerializedName("has_prev") public boolean hasPrev;
        @SerializedName("next_page_url") public String nextPageUrl;
        @SerializedName("prev_page_url") public String prevPageUrl;
    }
}
