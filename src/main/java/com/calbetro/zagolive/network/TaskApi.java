/*
 * Declares the task list, claimable count, claim and progress-tracking calls, with their response
 * and body classes nested in the interface. The task key in the path ties a Task from the list to
 * claim and track.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.ApiModels;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** Daily-task endpoints. */
public interface TaskApi {
    @GET("tasks") Call<TasksResponse> list();

    @GET("tasks/claimable") Call<ClaimableResponse> claimable();

    @POST("tasks/{key}/claim") Call<ClaimResponse> claim(@Path("key") String key);

    /** Report progress on a task for the given room. */
    @POST("tasks/{key}/track") Call<ApiModels.SimpleResponse> track(
            @Path("key") String key, @Body TrackBody body);

    /**
     * Sent as the track body, so its only field is the room id given to the constructor.
     */
    class TrackBody { public String roomId; public TrackBody(String r) { roomId = r; } }

    class TasksResponse {
        public boolean success;
        public boolean enabled;
        public String day, tzOffset, resetAt, resetTime;
        public int claimable;
        public List<Task> tasks;
    }

    class Task {
        public String key, repeat, title, description, track, goAction, button, iconUrl;
        public int progress, target;
        /**
         * reward is text here and in ClaimResponse, not a number.
         */
        public String reward;
    }

    class ClaimableResponse {
        public boolean success;
        /**
         * Holds only the count; TasksResponse carries a field with the same name.
         */
        public int claimable;
    }

    class ClaimResponse {
        public boolean success;
        public String reward;
        public String balance;
        public String message;
    }
}
