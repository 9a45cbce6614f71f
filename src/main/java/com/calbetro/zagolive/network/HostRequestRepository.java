/*
 * Wraps the host-request Retrofit API and turns each asynchronous call's outcome into a two-method
 * Result callback. enqueue passes the response body to onSuccess. HTTP errors, successful
 * responses with no body, and transport failures all go to onError as a display-ready message,
 * taken either from the server's parsed error or from a string resource.
 */
package com.calbetro.zagolive.network;

import android.content.Context;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HostRequestRepository {

    public interface Result<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    private final Context context;
    private final HostRequestApi api;

    public HostRequestRepository(Context context) {
        // Only the application context is kept, so holding this repository does not keep an
        // activity alive.
        this.context = context.getApplicationContext();
        this.api = ApiClient.get(context).create(HostRequestApi.class);
    }

    public HostRequestApi api() {
        return api;
    }

    /**
     * When cb is null the call still runs, but its outcome is dropped. A successful status with a
     * null body is reported as an error, not passed on as success.
     */
    public <T> void enqueue(Call<T> call, Result<T> cb) {
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> c, Response<T> res) {
                if (cb == null) return;
                if (res.isSuccessful() && res.body() != null) {
                    cb.onSuccess(res.body());
                } else {
                    cb.onError(parseError(res));
                }
            }

            @Override
            public void onFailure(Call<T> c, Throwable t) {
                // Every transport-level failure is reported with the same no-internet message,
                // whatever the Throwable was.
                if (cb != null) cb.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /**
     * The error body is parsed as JSON into ApiError and its readable text is returned. A missing
     * body, a parse exception, or a null parse result falls back to the generic
     * something-went-wrong string.
     */
    private String parseError(Response<?> res) {
        try {
            if (res.errorBody() != null) {
                ApiModels.ApiError err = new Gson().fromJson(
                        res.errorBody().string(), ApiModels.ApiError.class);
                if (err != null) return err.readable();
            }
        } catch (Exception ignored) {}
        return context.getString(R.string.something_went_wrong);
    }
}
