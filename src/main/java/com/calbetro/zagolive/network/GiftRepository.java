/*
 * Loads the gift catalog and sends gifts through GiftApi, returning results via its own Result
 * callback. The catalog lives in a static field shared by all instances: loadCatalog replies from
 * it at once, always refetches, and replies again only when the fetched version differs. Errors
 * follow the same path as ChatRepository: non-2xx bodies are parsed into ApiError text, and
 * transport failures become the no_internet string.
 */
package com.calbetro.zagolive.network;

import android.content.Context;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.GiftModels;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Gift catalog (cached by version) + sending. */
public class GiftRepository {

    public interface Result<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    private final GiftApi api;
    private final Context context;

    /** Last loaded catalog, shared across instances. */
    private static GiftModels.Catalog cachedCatalog;

    public GiftRepository(Context context) {
        this.context = context.getApplicationContext();
        this.api = ApiClient.get(context).create(GiftApi.class);
    }

    /**
     * Returns the shared catalog without touching the network. It stays null until some fetch has
     * succeeded, because only the success branch of loadCatalog writes it.
     */
    public static GiftModels.Catalog cached() { return cachedCatalog; }

    /**
     * Shows the cached catalog immediately, always fetches a fresh one,
     * and only calls back again when the version changed.
     */
    public void loadCatalog(final Result<GiftModels.Catalog> callback) {
        // The snapshot is taken before the request, so the later comparison is against what this
        // caller was shown, not against a value that another load wrote in the meantime.
        final GiftModels.Catalog cached = cachedCatalog;
        if (cached != null) callback.onSuccess(cached);
        enqueue(api.catalog(), new Result<GiftModels.Catalog>() {
            @Override public void onSuccess(GiftModels.Catalog data) {
                // With a cached version of 3, a fetched version of 3 produces no second callback,
                // while a fetched version of 4 delivers the new data. With no cache, the first
                // fetch always calls back. The cache is replaced even when the version is
                // unchanged.
                boolean changed = cached == null || cached.version != data.version;
                cachedCatalog = data;
                if (changed) callback.onSuccess(data);
            }
            @Override public void onError(String message) {
                // A failed refresh is silent when a cached catalog was already delivered. Without
                // a cache, the caller gets exactly one error.
                if (cached == null) callback.onError(message);
            }
        });
    }

    public void send(GiftModels.SendRequest request, Result<GiftModels.SendResponse> callback) {
        enqueue(api.send(request), callback);
    }

    private <T> void enqueue(Call<T> call, final Result<T> callback) {
        call.enqueue(new Callback<T>() {
            @Override public void onResponse(Call<T> c, Response<T> response) {
                if (callback == null) return;
                if (response.isSuccessful() && response.body() != null) {
                    callback.onSuccess(response.body());
                } else {
                    callback.onError(parseError(response));
                }
            }
            @Override public void onFailure(Call<T> c, Throwable t) {
                if (callback != null) callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    private String parseError(Response<?> response) {
        try {
            if (response.errorBody() != null) {
                ApiModels.ApiError error = new Gson().fromJson(
                        response.errorBody().string(), ApiModels.ApiError.class);
                if (error != null) return error.readable();
            }
        } catch (Exception ignored) {
        }
        return context.getString(R.string.something_went_wrong);
    }
}
