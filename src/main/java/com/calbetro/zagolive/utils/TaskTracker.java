package com.calbetro.zagolive.utils;

import android.app.Activity;

import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TaskApi;
import com.calbetro.zagolive.network.model.ApiModels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Reports one step of a daily task, done in a room or in none (such as a store review). */
public final class TaskTracker {

    private TaskTracker() {}

    /** roomId is null when no room is part of the task. Nothing waits for the answer. */
    public static void track(Activity activity, String taskKey, String roomId) {
        ApiClient.get(activity).create(TaskApi.class)
                .track(taskKey, new TaskApi.TrackBody(roomId))
                .enqueue(new Callback<ApiModels.SimpleResponse>() {
                    @Override
                    public void onResponse(Call<ApiModels.SimpleResponse> call,
                                           Response<ApiModels.SimpleResponse> response) { }

                    @Override
                    public void onFailure(Call<ApiModels.SimpleResponse> call, Throwable t) { }
                });
    }
}
