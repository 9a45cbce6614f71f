package com.calbetro.zagolive.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.calbetro.zagolive.network.model.ApiModels;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide cache of the remote app config (GET app/config). Until the first fetch lands,
 * current() is {@link ApiModels.AppConfig#safeDefault()}; the accessors below never return null.
 * Listeners run on the main thread.
 */
public final class AppConfigManager {

    /** Receives a config: the fresh one, or the current one when a refresh failed. */
    public interface Listener {
        void onConfig(ApiModels.AppConfig config);
    }

    private static AppConfigManager instance;
    /** Hears every freshly fetched config, whoever asked for it. */
    private static volatile Listener configListener;

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile ApiModels.AppConfig config = ApiModels.AppConfig.safeDefault();
    /** elapsedRealtime of the last successful fetch; 0 = never. */
    private volatile long fetchedAt;

    private AppConfigManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AppConfigManager get(Context context) {
        if (instance == null) instance = new AppConfigManager(context);
        return instance;
    }

    public static void setConfigListener(Listener listener) {
        configListener = listener;
    }

    /**
     * Fetches the config. The listener (may be null) gets the fresh config, or current() when the
     * fetch fails; the config listener hears only fresh ones.
     */
    public void refresh(Listener listener) {
        ApiClient.get(context).auth().config().enqueue(new Callback<ApiModels.AppConfig>() {
            @Override public void onResponse(Call<ApiModels.AppConfig> call,
                                             Response<ApiModels.AppConfig> response) {
                if (response.isSuccessful() && response.body() != null) {
                    config = response.body();
                    fetchedAt = SystemClock.elapsedRealtime();
                    ApiModels.AppConfig fresh = config;
                    main.post(() -> {
                        Listener global = configListener;
                        if (global != null) global.onConfig(fresh);
                        if (listener != null) listener.onConfig(fresh);
                    });
                } else {
                    deliver(listener);
                }
            }
            @Override public void onFailure(Call<ApiModels.AppConfig> call, Throwable t) {
                deliver(listener);
            }
        });
    }

    /** Refreshes only when the last fetch is older than maxAgeMs; otherwise hands back current(). */
    public void refreshIfStale(long maxAgeMs, Listener listener) {
        if (fetchedAt != 0 && SystemClock.elapsedRealtime() - fetchedAt < maxAgeMs) {
            deliver(listener);
        } else {
            refresh(listener);
        }
    }

    private void deliver(Listener listener) {
        ApiModels.AppConfig now = config;
        if (listener != null) main.post(() -> listener.onConfig(now));
    }

    public ApiModels.AppConfig current() {
        return config;
    }

    private ApiModels.AppConfig.Features features() {
        ApiModels.AppConfig.Features f = config.features;
        return f != null ? f : new ApiModels.AppConfig.Features();
    }

    /** Reads the Features field of that name; an unknown name is off. */
    public boolean isFeatureOn(String key) {
        try {
            return ApiModels.AppConfig.Features.class.getField(key).getBoolean(features());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return false;
        }
    }

    public int nameMaxLength() {
        ApiModels.AppConfig.Limits l = config.limits;
        return (l != null ? l : new ApiModels.AppConfig.Limits()).nameMaxLength;
    }

    public String currencySymbol() {
        ApiModels.AppConfig.Currency c = config.currency;
        return (c != null ? c : new ApiModels.AppConfig.Currency()).symbol;
    }

    public ApiModels.AppConfig.AudioTuning audio() {
        ApiModels.AppConfig.AudioTuning a = config.audio;
        return a != null ? a : new ApiModels.AppConfig.AudioTuning();
    }

    public Boolean chatGiftIcon() {
        return features().chatGiftIcon;
    }

    public ApiModels.AppConfig.Pk pk() {
        ApiModels.AppConfig.Pk p = config.pk;
        return p != null ? p : new ApiModels.AppConfig.Pk();
    }

    public ApiModels.AppConfig.GiftTicker giftTicker() {
        ApiModels.AppConfig.GiftTicker g = config.giftTicker;
        return g != null ? g : new ApiModels.AppConfig.GiftTicker();
    }

    public ApiModels.AppConfig.HomeNotice homeNotice() {
        ApiModels.AppConfig.HomeNotice n = config.homeNotice;
        return n != null ? n : new ApiModels.AppConfig.HomeNotice();
    }

    /**
     * The configured avatar frame of a VIP / VVIP / King / Crown badge (by its category), as a
     * Decoration; null when the badge has none.
     */
    public ApiModels.Decoration packageFrame(ApiModels.Decoration badge) {
        ApiModels.AppConfig.AvatarFrames frames = config.avatarFrames;
        if (badge == null || badge.category == null || frames == null) return null;
        ApiModels.AppConfig.PackageFrame pf;
        switch (badge.category.toUpperCase(Locale.ROOT)) {
            case "CROWN": pf = frames.crown; break;
            case "KING": pf = frames.king; break;
            case "VIP": pf = frames.vip; break;
            case "VVIP": pf = frames.vvip; break;
            default: return null;
        }
        if (pf == null || pf.url == null || pf.url.isEmpty()) return null;
        ApiModels.Decoration d = new ApiModels.Decoration();
        d.category = badge.category;
        d.assetType = pf.type;
        if ("SVGA".equalsIgnoreCase(pf.type)) d.animationUrl = pf.url;
        else d.imageUrl = pf.url;
        return d;
    }
}
