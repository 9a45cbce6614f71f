/*
 * Declares Retrofit endpoints for referrals along with their own request and response classes.
 * mine reads referral/me into Mine, which holds the caller's code and link, reward amounts, invite
 * counts and invitee list, who referred them, and whether a code can still be applied. apply posts
 * a code wrapped in ApplyBody and reads back an ApplyResponse with a message and reward.
 */
package com.calbetro.zagolive.network;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface ReferralApi {

    class ReferredBy {
        public String code;
        public String name;
    }

    class Invitee {
        public String id;
        public String name;
        public String avatarUrl;
        public String code;
        public String joinedAt;
        public String reward;
    }

    /**
     * Counts are ints, while the amounts (earned and both reward fields) are strings and are kept
     * exactly as received.
     */
    class Mine {
        public boolean success;
        public boolean enabled;
        public String  code;
        public String  link;
        public String  rewardInviter;
        public String  rewardInvitee;
        public String  earned;
        public int     invitedTotal;
        public int     invitedToday;
        public List<Invitee> invitees;
        public ReferredBy referredBy;
        public boolean canApply;
        public int     applyHours;
    }

    class ApplyBody {
        public String code;
        /**
         * The request body carries only the code field.
         */
        public ApplyBody(String code) { this.code = code; }
    }

    class ApplyResponse {
        public boolean success;
        public String message;
        public String reward;
    }

    @GET("referral/me")
    Call<Mine> mine();

    @POST("referral/apply")
    Call<ApplyResponse> apply(@Body ApplyBody body);
}
