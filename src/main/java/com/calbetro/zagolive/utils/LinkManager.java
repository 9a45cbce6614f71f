/*
 * Caches server-defined links by key in one app-wide instance. fetchLinks replaces the whole cache
 * from a request for all links and sets isFetched, while fetchLink requests a single key and adds
 * it to the cache. getLink and getLinkUrl read only the cache and never start a request, so they
 * return null or the default until a fetch has filled in the key. Both fetches run asynchronously
 * through Retrofit and report through the optional LinksCallback.
 */
package com.calbetro.zagolive.utils;

import android.content.Context;
import android.util.Log;

import com.calbetro.zagolive.network.model.Link;
import com.calbetro.zagolive.network.model.LinksResponse;
import com.calbetro.zagolive.network.room.ApiClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LinkManager {
    private static final String TAG = "LinkManager";
    private static LinkManager instance;
    /**
     * Application context, so the singleton holds no Activity.
     */
    private final Context context;
    private final Map<String, Link> linksMap = new HashMap<>();
    /**
     * Set by a successful fetchLinks and never cleared; fetchLink does not set it.
     */
    private boolean isFetched = false;

    public interface LinksCallback {
        void onLinksFetched(Map<String, Link> links);
        void onError(String error);
    }

    private LinkManager(Context context) {
        this.context = context.getApplicationContext();

    }

    /**
     * The context from the first call builds the instance, and later arguments are ignored.
     */
    public static synchronized LinkManager getInstance(Context context) {
        if (instance == null) {
            instance = new LinkManager(context);
        }
        return instance;
    }

    public void fetchLinks(LinksCallback callback) {
        Log.d(TAG, "Starting fetchLinks() API call...");
        Call<LinksResponse> call = ApiClient.getInstance(context).getApiService().getLinks(null);

        call.enqueue(new Callback<LinksResponse>() {
            @Override
            public void onResponse(Call<LinksResponse> call, Response<LinksResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Link> links = response.body().getData();
                    if (links != null) {
                        // The old map is cleared only once a non-null list arrives, so a failed
                        // request leaves the previous links in place.
                        linksMap.clear();
                        for (Link link : links) {
                            // With duplicate keys the later entry overwrites the earlier one.
                            linksMap.put(link.getLinkKey(), link);
                            Log.d(TAG, "Mapped Link -> Key: [" + link.getLinkKey() + "] | URL: [" + link.getLinkUrl() + "]");
                        }
                        isFetched = true;
                        // The callback gets the live cache map, which later fetches will change.
                        if (callback != null) callback.onLinksFetched(linksMap);
                        Log.d(TAG, "Links fetched successfully. Total loaded: " + linksMap.size());
                    }
                } else {
                    // Uses the server message when a body exists, else the HTTP code, e.g.
                    // "Response code: 500".
                    String error = response.body() != null ? response.body().getMessage() : "Response code: " + response.code();
                    if (callback != null) callback.onError(error);
                    Log.e(TAG, "Failed to fetch links from server: " + error);
                }
            }

            @Override
            public void onFailure(Call<LinksResponse> call, Throwable t) {
                if (callback != null) callback.onError(t.getMessage());
                Log.e(TAG, "Network Error fetching links", t);
            }
        });
    }

    public void fetchLink(String key, LinksCallback callback) {
        Call<LinksResponse> call = ApiClient.getInstance(context).getApiService().getLinks(key);

        call.enqueue(new Callback<LinksResponse>() {
            @Override
            public void onResponse(Call<LinksResponse> call, Response<LinksResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Link> links = response.body().getData();
                    // Only the first returned link is used, and an empty list reports "Link not
                    // found".
                    if (links != null && !links.isEmpty()) {
                        Link link = links.get(0);
                        linksMap.put(link.getLinkKey(), link);
                        if (callback != null) {
                            // A new one-entry map, unlike fetchLinks, which passes the cache
                            // itself.
                            Map<String, Link> result = new HashMap<>();
                            result.put(link.getLinkKey(), link);
                            callback.onLinksFetched(result);
                        }
                    } else {
                        if (callback != null) callback.onError("Link not found");
                    }
                } else {
                    String error = response.body() != null ? response.body().getMessage() : "Unknown error";
                    if (callback != null) callback.onError(error);
                }
            }

            @Override
            public void onFailure(Call<LinksResponse> call, Throwable t) {
                if (callback != null) callback.onError(t.getMessage());
            }
        });
    }

    public Link getLink(String key) {
        return linksMap.get(key);
    }

    /**
     * Before any fetch, or for a key the server never returned, this yields defaultUrl.
     */
    public String getLinkUrl(String key, String defaultUrl) {
        Link link = linksMap.get(key);
        return link != null ? link.getLinkUrl() : defaultUrl;
    }

    public boolean isFetched() {
        return isFetched;
    }
}
