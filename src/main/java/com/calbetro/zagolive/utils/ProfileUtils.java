/*
 * Fetches the user's profile asynchronously and, when the reply is usable, copies its data into
 * local storage. The decoration data goes to DecorationManager, and the name, image URL, gender
 * and user id go to TokenManager. A failed call is only logged and leaves stored values as they
 * were.
 */
package com.calbetro.zagolive.utils;

import android.content.Context;
import android.util.Log;

import com.calbetro.zagolive.network.room.ApiClient;
import com.calbetro.zagolive.network.room.ApiService;
import com.calbetro.zagolive.network.room.model.GetProfileResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileUtils {
    private static final String TAG = "ProfileUtils";

    public static void refreshProfile(Context context) {
        // A null context returns at once and sends no request.
        if (context == null) return;

        ApiService apiService = ApiClient.getInstance(context).getApiService();
        // The context is captured by the callback and used only after the reply arrives.
        apiService.getProfile().enqueue(new Callback<GetProfileResponse>() {
            @Override
            public void onResponse(Call<GetProfileResponse> call, Response<GetProfileResponse> response) {
                // All three checks must pass. An HTTP success whose body reports failure saves
                // nothing.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Log.d(TAG, "Profile refreshed successfully after auto-equip action.");
                    DecorationManager.loadDecorationsFromProfile(context, response.body());
                    
                    GetProfileResponse.UserProfileData profile = response.body().getUser_profile();
                    GetProfileResponse.UsersData users = response.body().getUsers();
                    TokenManager tm = TokenManager.getInstance(context);

                    if (profile != null) {
                        // Each field is saved only when it is non-null, so a partial profile keeps
                        // the values stored earlier.
                        if (profile.getName() != null) tm.saveUserName(profile.getName());
                        if (profile.getProfile_img_full_url() != null) tm.saveUserImage(profile.getProfile_img_full_url());
                        if (profile.getGender() != null) tm.saveUserGender(profile.getGender());
                    }
                    if (users != null) {
                        // The user id is saved whenever the users block is present, with no check
                        // on its value.
                        tm.saveUserId(users.getUser_id());
                    }
                }
            }

            @Override
            public void onFailure(Call<GetProfileResponse> call, Throwable t) {
                Log.e(TAG, "Failed to refresh profile: " + t.getMessage());
            }
        });
    }
}
