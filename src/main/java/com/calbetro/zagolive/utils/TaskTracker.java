package com.calbetro.zagolive.utils;

import android.app.Activity;

import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.TaskApi;
import com.calbetro.zagolive.network.model.ApiModels;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Reports one step of a daily task that no room is part of (such as a store review). */
public final class TaskTracker {

    private TaskTracker() {}

    /** onTracked (may be null) runs once the server has counted the step; failures are silent. */
    public static void track(Activity activity, String taskKey, Runnable onTracked) {
        ApiClient.get(activity).create(TaskApi.class)
                .track(taskKey, new TaskApi.TrackBody(null))
                .enqueue(new Callback<ApiModels.SimpleResponse>() {
                    @Override
                    public void onResponse(Call<ApiModels.SimpleResponse> call,
                                           Response<ApiModels.SimpleResponse> response) {
                        if (response.isSuccessful() && onTracked != null) onTracked.run();
                    }

                    @Override
                    public void onFailure(Call<ApiModels.SimpleResponse> call, Throwable t) { }
                });
    }
}
