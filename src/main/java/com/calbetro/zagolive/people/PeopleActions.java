/*
 * Static helpers that turn a tap on a person into navigation or a friend or follow request. open
 * sends the user to a voice room, another live room or a chat. friend reads the row's current
 * friendState and picks accept, cancel, request or unfriend. Replies come back through send
 * (friend-state calls) or follow (follow calls); both write the new state into the same Person
 * object and pass it to the OnChanged callback so the owning list can repaint. Each reply first
 * checks that the Activity is still alive, and unfriend and unfollow first go through a
 * confirmation dialog.
 */
package com.calbetro.zagolive.people;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.activity.Chat_Activity;
import com.calbetro.zagolive.activity.LiveStreaming;
import com.calbetro.zagolive.activity.Voice_room_Activity;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.PeopleApi;
import com.calbetro.zagolive.network.RoomApi;
import com.calbetro.zagolive.network.model.ApiModels.FriendStateResponse;
import com.calbetro.zagolive.network.model.ApiModels.Person;
import com.calbetro.zagolive.network.model.RoomModels.FollowResponse;
import com.bumptech.glide.Glide;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Shared user actions (open room/chat, friend, follow, unfriend) for People rows. */
public final class PeopleActions {

    /** Notified after a row's server state changes so its list can repaint. */
    public interface OnChanged {
        /**
         * Receives the Person instance that was passed in, already updated in place from the
         * server reply.
         */
        void onPersonChanged(Person person);
    }

    /** Open the right screen for a user: the room if they're live, else their chat. */
    public static void open(Context ctx, Person u) {
        if (u.isLive()) {
            // Any liveRoomKind other than VOICE, including null, opens the live streaming screen.
            if ("VOICE".equals(u.liveRoomKind)) Voice_room_Activity.open(ctx, u.liveRoomId);
            else LiveStreaming.open(ctx, u.liveRoomId);
        } else {
            chat(ctx, u);
        }
    }

    public static void chat(Context ctx, Person u) {
        // Without an id there is no chat to open, so the tap is ignored silently.
        if (u.id == null) return;
        Chat_Activity.open(ctx, u.id, u.name, u.avatarUrl);
    }

    /** Smart friend action: request / accept / cancel / unfriend depending on current state. */
    public static void friend(Activity activity, Person u, OnChanged callback) {
        // Your own row (ME) and rows with no id have no friend action.
        if (u.id == null || "ME".equals(u.friendState)) return;
        PeopleApi api = ApiClient.get(activity).create(PeopleApi.class);
        // Checks run in priority order: an existing friendship wins, then a received request, then
        // a sent one; any other state sends a new request.
        if (u.isFriend()) {
            unfriend(activity, u, callback);
        } else if (u.requestReceived()) {
            send(activity, api.friendAccept(u.id), u, callback, activity.getString(R.string.friend_now_friends));
        } else if (u.requestSent()) {
            // Cancelling an outgoing request uses the same decline endpoint and message as
            // declining a received one.
            send(activity, api.friendDecline(u.id), u, callback, activity.getString(R.string.friend_removed));
        } else {
            send(activity, api.friendRequest(u.id), u, callback, activity.getString(R.string.friend_request_sent));
        }
    }

    /**
     * Unfriend a confirmed friend (after confirmation). When we are still following them
     * afterwards, the follow is removed as well.
     */
    public static void unfriend(Activity activity, Person u, OnChanged callback) {
        if (u.id == null) return;
        // Nothing is sent unless the user confirms; the request runs inside the OK handler.
        confirm(activity, u, R.string.people_unfriend_ask, R.string.people_unfriend, () -> {
            PeopleApi api = ApiClient.get(activity).create(PeopleApi.class);
            // Passes an inner callback instead of the caller's, and a null message so send shows
            // no toast; the inner callback decides whether a follow removal is needed before the
            // caller hears of the change.
            send(activity, api.unfriend(u.id), u, safe -> {
                // isFollowing is whatever send left: send forces it true only for SENT or FRIENDS,
                // otherwise the earlier value remains.
                if (safe.isFollowing) {
                    // Still following after the unfriend — drop the follow too.
                    follow(activity, safe, false, callback);
                } else if (callback != null) {
                    // On the follow path the caller is notified later, by follow, after its own
                    // reply arrives.
                    callback.onPersonChanged(safe);
                }
            }, null);
        });
    }

    /** Unfollow (after confirmation). */
    public static void unfollow(Activity activity, Person u, OnChanged callback) {
        if (u.id == null) return;
        // A confirmed unfollow is a plain follow call with false.
        confirm(activity, u, R.string.people_unfollow_ask, R.string.people_unfollow,
                () -> follow(activity, u, false, callback));
    }

    /** Add/remove a plain follow. Sets {@link Person#isFollowing}. */
    public static void follow(Activity activity, Person u, boolean follow, OnChanged callback) {
        if (u.id == null) return;
        RoomApi api = ApiClient.get(activity).create(RoomApi.class);
        // The boolean only picks the endpoint; both return the same FollowResponse shape.
        Call<FollowResponse> call = follow ? api.follow(u.id) : api.unfollow(u.id);
        call.enqueue(new Callback<FollowResponse>() {
            @Override public void onResponse(Call<FollowResponse> c, Response<FollowResponse> resp) {
                // A reply can arrive after the screen has closed; then no UI work is done and the
                // Person is left unchanged.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (!resp.isSuccessful() || resp.body() == null) {
                    toast(activity, activity.getString(R.string.people_follow_failed));
                    return;
                }
                // The server's value is stored even if it differs from what was requested.
                u.isFollowing = resp.body().isFollowing;
                // friendState is overwritten only when the reply carries one, so a follow call
                // never clears an existing friendship state.
                if (resp.body().friendState != null) u.friendState = resp.body().friendState;
                if (callback != null) callback.onPersonChanged(u);
            }
            @Override public void onFailure(Call<FollowResponse> c, Throwable t) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                toast(activity, activity.getString(R.string.people_follow_failed));
            }
        });
    }

    /** Show a themed yes/no confirmation (avatar + name) before a destructive People action. */
    private static void confirm(Activity activity, Person u, int messageRes, int okRes, Runnable onOk) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_people_confirm);
        // getWindow can be null; the window tweaks are then skipped but the dialog still shows.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Dialog width is 82% of the screen width, e.g. 1080 px gives 885.6, truncated to 885
            // px.
            int w = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.82f);
            dialog.getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        ImageView avatar = dialog.findViewById(R.id.confirmAvatarId);
        // With no URL the layout's own image stays; a failed load shows the sample image.
        if (u.avatarUrl != null && !u.avatarUrl.isEmpty()) Glide.with(avatar).load(u.avatarUrl)
                .placeholder(R.drawable.sample_profile_img)
                .error(R.drawable.sample_profile_img).into(avatar);
        // The name, or the id when the name is missing or empty, is passed as the format argument
        // of the message string.
        String who = (u.name != null && !u.name.isEmpty()) ? u.name : u.id;
        ((TextView) dialog.findViewById(R.id.confirmMessageId)).setText(activity.getString(messageRes, who));

        TextView ok = dialog.findViewById(R.id.confirmOkId);
        ok.setText(okRes);
        // The dialog is dismissed before the action runs, so it is already gone when the action
        // opens further UI.
        ok.setOnClickListener(v -> {
            dialog.dismiss();
            onOk.run();
        });
        // Cancel only dismisses; onOk never runs.
        dialog.findViewById(R.id.confirmCancelId).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /** Decline a received request. */
    public static void decline(Activity activity, Person u, OnChanged callback) {
        // Acts only while a request from them is pending; otherwise the tap does nothing.
        if (u.id == null || !u.requestReceived()) return;
        PeopleApi api = ApiClient.get(activity).create(PeopleApi.class);
        send(activity, api.friendDecline(u.id), u, callback, activity.getString(R.string.friend_removed));
    }

    /**
     * Shared reply handler for friend-state calls: on success it copies the server's state onto
     * the Person, notifies the callback, then shows successMessage if it is not null; any failure
     * only shows the generic error.
     */
    private static void send(Activity activity, Call<FriendStateResponse> call,
                             Person u, OnChanged callback, String successMessage) {
        call.enqueue(new Callback<FriendStateResponse>() {
            @Override public void onResponse(Call<FriendStateResponse> c, Response<FriendStateResponse> resp) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                if (!resp.isSuccessful() || resp.body() == null) {
                    toast(activity, activity.getString(R.string.friend_failed));
                    return;
                }
                // The state is stored exactly as returned, even when it is null.
                u.friendState = resp.body().state;
                // Sending a request or becoming friends also marks the person as followed locally;
                // other states leave isFollowing as it was.
                if ("SENT".equals(u.friendState) || "FRIENDS".equals(u.friendState)) u.isFollowing = true;
                if (callback != null) callback.onPersonChanged(u);
                // A null message suppresses the toast, which unfriend relies on.
                if (successMessage != null) toast(activity, successMessage);
            }
            @Override public void onFailure(Call<FriendStateResponse> c, Throwable t) {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                toast(activity, activity.getString(R.string.friend_failed));
            }
        });
    }

    private static void toast(Context ctx, String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Holds static methods only; it cannot be instantiated.
     */
    private PeopleActions() {}
}
