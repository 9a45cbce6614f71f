/*
 * Builds one process-wide Retrofit setup for the backend's api/v1/ routes and keeps it as a lazily
 * created singleton. The constructor makes two OkHttp clients. A bare one backs an AuthApi used
 * only to refresh tokens. The main one runs SecurityInterceptor, adds the bearer token from
 * TokenStore, watches for maintenance and disabled-account replies, and on a 401 lets
 * TokenAuthenticator refresh once and retry. TokenStore is the shared token state; ending a
 * session clears it and then notifies the static SessionListener, which may be set at any time.
 */
package com.calbetro.zagolive.network;

import android.content.Context;

import com.calbetro.zagolive.BuildConfig;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.security.NativeKeys;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** Retrofit bootstrap. Wires the security interceptors and the token authenticator. */
public final class ApiClient {

    /** Notified when the session is gone for good or the platform is in maintenance. */
    public interface SessionListener {
        /** Refresh was rejected, no refresh token exists, or the account was disabled. */
        void onSessionExpired();
        /** The backend returned MAINTENANCE. */
        void onMaintenance(String message);
    }

    /**
     * Written once under the class lock in get(); volatile lets the unlocked first check see a
     * fully built instance.
     */
    private static volatile ApiClient instance;
    /**
     * Static and separate from instance, so it can be set before get() is first called; readers
     * copy it into a local before the null check.
     */
    private static volatile SessionListener sessionListener;

    private final Retrofit retrofit;
    private final AuthApi refreshApi;      // NO auth interceptors — used only by the authenticator
    private final TokenStore tokenStore;
    /**
     * Created on the first getApiService call under this object's monitor; volatile supports the
     * unlocked fast path.
     */
    private volatile ApiService apiService;

    /**
     * Throws IllegalStateException when NativeKeys yields an empty base URL, so get() propagates
     * that failure and instance stays null for the next attempt.
     */
    private ApiClient(Context context) {
        tokenStore = TokenStore.get(context);

        String base = NativeKeys.baseUrl();
        if (base.isEmpty()) {
            throw new IllegalStateException("Base URL unavailable (native layer)");
        }
        // Retrofit rejects a base URL without a trailing slash, so both X and X/ become X/api/v1/
        // before use.
        if (!base.endsWith("/")) {
            base = base + "/";
        }
        base = base + "api/v1/";

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // Bodies are logged only in debug builds and release builds log nothing; the three
        // redacted headers are masked even in debug output.
        logging.setLevel(BuildConfig.DEBUG
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        // Never log secrets.
        logging.redactHeader("authorization");
        logging.redactHeader("x-device-key");
        logging.redactHeader("x-signature");

        // The refresh client must NOT carry the auth authenticator (recursion guard).
        OkHttpClient refreshClient = new OkHttpClient.Builder()
                .addInterceptor(new SecurityInterceptor())
                .addInterceptor(logging)
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        // Refresh calls go through this client, which has no authenticator, so a 401 from the
        // refresh endpoint comes back as a plain response instead of re-entering
        // TokenAuthenticator and its lock.
        refreshApi = new Retrofit.Builder()
                .baseUrl(base)
                .client(refreshClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(AuthApi.class);

        // The main client: signing, auth, ACCOUNT_DISABLED handling, and auto-refresh.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new SecurityInterceptor())
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new AccountDisabledInterceptor())
                .addInterceptor(logging)
                .authenticator(new TokenAuthenticator())
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .build();

        // The main client's application interceptors run in the order added: SecurityInterceptor
        // sees the request before AuthInterceptor adds Authorization, and logging runs last. The
        // authenticator's retry happens below these interceptors, which is why TokenAuthenticator
        // sets the Authorization header itself.
        retrofit = new Retrofit.Builder()
                .baseUrl(base)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // This AuthApi uses the main client, so auth() calls get the bearer header and 401
        // handling, except on the login and refresh paths.
        authApi = retrofit.create(AuthApi.class);
    }

    /**
     * Double-checked locking: only the Context passed on the first successful call reaches the
     * constructor, and later Contexts are ignored.
     */
    public static ApiClient get(Context context) {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient(context);
                }
            }
        }
        return instance;
    }

    /**
     * Declared after the constructor, but still a final field assigned exactly once inside it.
     */
    private final AuthApi authApi;

    public AuthApi auth() {
        return authApi;
    }

    public TokenStore tokens() {
        return tokenStore;
    }

    /**
     * Builds a fresh Retrofit proxy on each call, all sharing the main client and its token
     * handling, whereas getApiService caches a single ApiService.
     */
    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }

    /** Shared app-wide ApiService, created lazily. */
    public ApiService getApiService() {
        // Reads the volatile field once into a local, so the fast path costs a single volatile
        // read.
        ApiService local = apiService;
        if (local == null) {
            synchronized (this) {
                local = apiService;
                if (local == null) {
                    local = retrofit.create(ApiService.class);
                    apiService = local;
                }
            }
        }
        return local;
    }

    /**
     * Passing null removes the listener. Callbacks fire on whichever thread runs the HTTP call,
     * not necessarily the main thread.
     */
    public static void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    private void onSessionExpired() {
        // Tokens are cleared before the listener runs, so the listener already sees an empty
        // TokenStore.
        tokenStore.clear();
        SessionListener l = sessionListener;
        if (l != null) l.onSessionExpired();
    }

    private void onMaintenance(String message) {
        // Unlike onSessionExpired, this leaves the tokens in place.
        SessionListener l = sessionListener;
        if (l != null) l.onMaintenance(message);
    }

    // ------------------------------------------------------------------
    // Interceptor: attach the bearer token.
    // ------------------------------------------------------------------
    private final class AuthInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request req = chain.request();
            // Paths are matched with contains, so any path that includes /auth/refresh or the
            // /auth login segment goes out without a token added here.
            HttpUrl url = req.url();
            // Never attach/replace auth on the auth endpoints themselves.
            boolean isAuthFree = url.encodedPath().contains("/auth/firebase-login")
                    || url.encodedPath().contains("/auth/refresh");
            String access = tokenStore.accessToken();
            // With no stored token the request goes out unchanged; its 401 then reaches
            // TokenAuthenticator, which sees an empty failed token.
            if (!isAuthFree && access != null && !access.isEmpty()) {
                req = req.newBuilder()
                        .header("Authorization", "Bearer " + access)
                        .build();
            }
            return chain.proceed(req);
        }
    }

    // ------------------------------------------------------------------
    // Interceptor: translate ACCOUNT_DISABLED and MAINTENANCE responses.
    // ------------------------------------------------------------------
    private final class AccountDisabledInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            // Checks run after the response arrives, including any retry made by the
            // authenticator, and the response is always returned unchanged to the caller.
            Response response = chain.proceed(chain.request());
            if (response.code() == 503 && response.body() != null) {
                // peekBody copies up to 2048 bytes without consuming the body, so the caller can
                // still read it; a marker beyond the first 2048 bytes is not seen.
                String body = response.peekBody(2048).string();
                if (body.contains("MAINTENANCE")) {
                    onMaintenance(extractMessage(body));
                }
            } else if (response.code() == 403 && response.body() != null) {
                String body = response.peekBody(2048).string();
                // A 403 whose body contains ACCOUNT_DISABLED clears tokens and notifies the
                // listener; other 403 responses pass through untouched.
                if (body.contains("ACCOUNT_DISABLED")) {
                    // Account disabled server-side: end the session.
                    onSessionExpired();
                }
            }
            return response;
        }

        /**
         * Parses the body as ApiModels.ApiError and returns its readable() text; a parse exception
         * or a null result gives an empty string.
         */
        private String extractMessage(String body) {
            try {
                ApiModels.ApiError error = new Gson().fromJson(body, ApiModels.ApiError.class);
                return error != null ? error.readable() : "";
            } catch (Exception e) {
                return "";
            }
        }
    }

    // ------------------------------------------------------------------
    // Authenticator: on 401, single refresh (mutex), then retry once.
    // ------------------------------------------------------------------
    private final class TokenAuthenticator implements Authenticator {
        @Override
        public Request authenticate(Route route, Response response) {
            // responseCount is 1 for the first 401. After one retry, the new 401 has a prior
            // response and the count is 2, so each call is retried at most once.
            if (responseCount(response) >= 2) {
                return null; // already retried once - give up
            }
            // The token that failed, such as abc from Bearer abc; a request sent without the
            // header yields an empty string.
            String failedToken = bearerOf(response.request().header("Authorization"));

            // Serializes concurrent 401s on ApiClient.this: when five calls fail together, the
            // first one refreshes while the others wait, then take the reuse branch below.
            synchronized (ApiClient.this) {
                String current = tokenStore.accessToken();
                // Example: the request failed with token A and the store now holds B, so the
                // request is retried with B without calling refresh.
                if (current != null && !current.isEmpty() && !current.equals(failedToken)) {
                    // Another request already refreshed successfully — reuse it.
                    return response.request().newBuilder()
                            .header("Authorization", "Bearer " + current)
                            .build();
                }
                String refreshToken = tokenStore.refreshToken();
                // Without a refresh token the session ends at once, and returning null makes
                // OkHttp hand the 401 to the caller.
                if (refreshToken == null || refreshToken.isEmpty()) {
                    onSessionExpired();
                    return null;
                }
                try {
                    // A synchronous call made while holding the lock, so other authenticating
                    // threads block until it finishes or times out.
                    retrofit2.Response<ApiModels.TokenResponse> refreshed =
                            refreshApi.refresh(new ApiModels.RefreshRequest(refreshToken)).execute();
                    if (refreshed.isSuccessful()
                            && refreshed.body() != null
                            && refreshed.body().tokens != null
                            && refreshed.body().tokens.accessToken != null) {
                        ApiModels.Tokens t = refreshed.body().tokens;
                        // Tokens are stored before the retry, so threads waiting on the lock see
                        // the new access token and reuse it.
                        tokenStore.updateAccess(t.accessToken, t.refreshToken);
                        return response.request().newBuilder()
                                .header("Authorization", "Bearer " + t.accessToken)
                                .build();
                    }
                    // Refresh genuinely rejected (401/403) -> hard session end.
                    if (refreshed.code() == 401 || refreshed.code() == 403) {
                        onSessionExpired();
                    }
                    // Other failures, such as a 500 or a body lacking an access token, abandon
                    // this retry but keep the session.
                    return null;
                } catch (IOException e) {
                    // Transient network failure: do NOT log the user out.
                    return null;
                }
            }
        }

        private String bearerOf(String header) {
            if (header == null) return "";
            // Strips the seven-character Bearer prefix; a header without it is returned whole.
            return header.startsWith("Bearer ") ? header.substring(7) : header;
        }

        /**
         * Walks the priorResponse chain; the count includes the response passed in.
         */
        private int responseCount(Response response) {
            int count = 1;
            Response prior = response.priorResponse();
            while (prior != null) {
                count++;
                prior = prior.priorResponse();
            }
            return count;
        }
    }
}
