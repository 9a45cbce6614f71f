package com.calbetro.zagolive.network;

import android.content.Context;
import android.util.Log;

import com.calbetro.zagolive.BuildConfig;
import com.calbetro.zagolive.network.model.ApiModels;
import com.google.gson.Gson;

/**
 * শুধু DEBUG build এ login request এর JSON body টা ছোট ছোট অংশে logcat এ
 * লেখে, যাতে আস্ত string টা Postman এ কপি করা যায়।
 */
public final class DebugTools {

    private static final String TAG = "PHM_LOGIN_BODY";

    private DebugTools() {}

    public static void dumpLoginRequest(Context context, ApiModels.FirebaseLoginRequest req) {
        // Returns at once in release builds, so the login body never reaches logcat there.
        if (!BuildConfig.DEBUG) return;

        String json = new Gson().toJson(req);
        // android.util.Log এ একবারে খুব বড় একটা message দিলে সেটা নিজেই
        // ৪০০০ characters এর কাছাকাছি কেটে দেয় — তাই ছোট ছোট টুকরায় দিচ্ছি,
        // চারপাশে একটা বর্ডার (separator) থাকবে যাতে বোঝা যায় প্রথম/শেষ।
        final int CHUNK = 3000;
        Log.d(TAG, "----- COPY BELOW INTO POSTMAN BODY -----");
        // Example with CHUNK 3000: a 7000-character body logs as 0–2999, 3000–5999 and 6000–6999.
        // The last piece is cut short by Math.min.
        for (int i = 0; i < json.length(); i += CHUNK) {
            Log.d(TAG, json.substring(i, Math.min(json.length(), i + CHUNK)));
        }
        Log.d(TAG, "----- END -----");
    }
}
