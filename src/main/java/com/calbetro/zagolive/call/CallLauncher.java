/*
 * Starts an outgoing one-on-one call after a server check, and builds the intent for the
 * incoming-call screen. start returns without a word on a missing id, then checks the personalCall
 * feature flag, then calls CallApi.can asynchronously. The Retrofit callback then opens
 * CallActivity, shows the top-up dialog or shows a toast. Each callback path first checks that the
 * activity is still alive, because the reply can arrive after the user has left.
 */
package com.calbetro.zagolive.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.CallActivity;
import com.calbetro.zagolive.activity.IncomingCallActivity;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.AppConfigManager;
import com.calbetro.zagolive.network.CallApi;
import com.calbetro.zagolive.network.model.CallModels;
import com.calbetro.zagolive.utils.InsufficientDiamondsDialog;
import com.calbetro.zagolive.utils.Numbers;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Places a 1-on-1 call. Checks canCall first and only opens CallActivity if the backend allows it.
 */
public final class CallLauncher {

    /**
     * Only static methods, so no instances.
     */
    private CallLauncher() {}

    /** Try to call {@code publicId}; shows the reason if it cannot. */
    public static void start(final Activity activity, final String publicId) {
        if (publicId == null || publicId.isEmpty()) return;
        // With the feature off, a coming-soon toast is shown and no request is made.
        if (!AppConfigManager.get(activity).isFeatureOn("personalCall")) {
            toast(activity, activity.getString(R.string.coming_soon));
            return;
        }
        CallApi api = ApiClient.get(activity).create(CallApi.class);
        api.can(publicId).enqueue(new Callback<CallModels.CanCall>() {
            @Override
            public void onResponse(Call<CallModels.CanCall> call, Response<CallModels.CanCall> r) {
                // Skips dialogs, toasts and activity starts on an activity that is finishing or
                // destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Retrofit gives a null body for unsuccessful responses, which ends in the generic
                // error toast below.
                CallModels.CanCall can = r.body();
                // Zero balance = zero minutes — route to the top-up prompt instead of a dead call.
                if (can != null && can.canCall && can.iPay && can.affordableMinutes < 1
                        && Numbers.parse(can.ratePerMin) > 0) {
                    // The top-up dialog can win even when canCall is true. For example, if this
                    // user pays, affordableMinutes is 0 and the rate parses to 50, the dialog
                    // names that rate instead of opening a call that could not last a minute.
                    InsufficientDiamondsDialog.show(activity, activity.getString(
                            R.string.call_needs_diamonds, Numbers.compact(can.ratePerMin)));
                    return;
                }
                if (can != null && can.canCall) {
                    activity.startActivity(CallActivity.outgoing(activity, publicId));
                    return;
                }
                // Out of diamonds gets the insufficient-diamonds prompt.
                String why = can == null || can.reason == null ? "" : can.reason;
                // The reason is matched without regard to case, so a reason such as Insufficient
                // Balance opens the top-up dialog rather than a toast.
                String lc  = why.toLowerCase();
                if (lc.contains("balance") || lc.contains("diamond")) {
                    InsufficientDiamondsDialog.show(activity, why);
                    return;
                }
                // An absent or empty reason falls back to the generic error message.
                toast(activity, can == null || can.reason == null || can.reason.isEmpty()
                        ? activity.getString(R.string.something_went_wrong) : can.reason);
            }

            @Override
            public void onFailure(Call<CallModels.CanCall> call, Throwable t) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // Network or parsing failures only show the generic toast; the user is not offered
                // a retry.
                toast(activity, activity.getString(R.string.something_went_wrong));
            }
        });
    }

    /** Build the intent for the incoming-call screen. */
    public static Intent incoming(Context context, String callId, String callerName, String avatar) {
        Intent i = new Intent(context, IncomingCallActivity.class);
        i.putExtra("callId", callId);
        i.putExtra("name", callerName);
        i.putExtra("avatar", avatar);
        // NEW_TASK lets this intent start from a context that is not an activity. CLEAR_TOP clears
        // activities above an existing IncomingCallActivity in the task instead of stacking
        // another.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return i;
    }

    private static void toast(Context c, String m) {
        Toast.makeText(c, m, Toast.LENGTH_SHORT).show();
    }
}
