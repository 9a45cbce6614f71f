package com.calbetro.zagolive.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.utils.Constants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide cache of the named app links (GET app/links). A key not fetched yet, or left
 * empty by the server, reads as its {@link Constants#fallbackFor(String)} URL.
 */
public final class AppLinkManager {

    /** Receives the link (fetched, cached or fallback) on the main thread. */
    public interface Callback {
        void onLink(String link);
    }

    private static AppLinkManager instance;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, String> links = new ConcurrentHashMap<>();

    private AppLinkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppLinkManager get(Context context) {
        if (instance == null) instance = new AppLinkManager(context);
        return instance;
    }

    /** The cached link, else the fallback ("" for an unknown key). */
    public String get(String key) {
        String link = links.get(key);
        return link != null && !link.isEmpty() ? link : Constants.fallbackFor(key);
    }

    /** Cached links answer at once; otherwise the links are fetched first. */
    public void getOrFetch(String key, Callback callback) {
        if (links.containsKey(key)) {
            main.post(() -> callback.onLink(get(key)));
            return;
        }
        fetch(() -> callback.onLink(get(key)));
    }

    public void refresh() {
        fetch(null);
    }

    /** done runs on the main thread whether or not the fetch succeeded. */
    private void fetch(Runnable done) {
        ApiClient.get(context).auth().appLinks().enqueue(new retrofit2.Callback<ApiModels.AppLinksResponse>() {
            @Override public void onResponse(Call<ApiModels.AppLinksResponse> call,
                                             Response<ApiModels.AppLinksResponse> response) {
                ApiModels.AppLinksResponse body = response.body();
                if (response.isSuccessful() && body != null) {
                    if (body.details != null) {
                        for (ApiModels.LinkDetail d : body.details) {
                            if (d.key != null && d.url != null) links.put(d.key, d.url);
                        }
                    }
                    if (body.links != null) {
                        for (Map.Entry<String, String> e : body.links.entrySet()) {
                            if (e.getKey() != null && e.getValue() != null) links.put(e.getKey(), e.getValue());
                        }
                    }
                }
                if (done != null) main.post(done);
            }
            @Override public void onFailure(Call<ApiModels.AppLinksResponse> call, Throwable t) {
                if (done != null) main.post(done);
            }
        });
    }
}
