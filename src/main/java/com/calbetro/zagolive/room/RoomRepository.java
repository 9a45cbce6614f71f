/*
 * Wraps the room endpoints of a Retrofit service in callback methods: each public method builds
 * the call, wrapping plain arguments into request objects where the endpoint takes a body, and
 * hands it to enqueue. enqueue turns Retrofit's response and failure callbacks into the two-method
 * Result, so callers see either the parsed body or a readable error string. Error strings come
 * from the server's error body when it parses, otherwise from app string resources, which is the
 * only use of the stored context. reveal alone bypasses enqueue and reports nothing back.
 */
package com.calbetro.zagolive.room;

import android.content.Context;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.ApiClient;
import com.calbetro.zagolive.network.RoomApi;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.DebugFlagRequest;
import com.calbetro.zagolive.network.model.RoomModels;
import com.google.gson.Gson;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RoomRepository {

    /**
     * For a request with a non-null callback, exactly one of these is called, once; onSuccess
     * always receives a non-null body.
     */
    public interface Result<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    private final RoomApi api;
    /**
     * Application context, so the repository can be kept longer than the screen that created it
     * without holding that screen alive; used only to look up error strings.
     */
    private final Context context;

    public RoomRepository(Context context) {
        this.context = context.getApplicationContext();
        this.api = ApiClient.get(context).create(RoomApi.class);
    }

    public void create(RoomModels.CreateRoomRequest body, Result<RoomModels.RoomSession> cb) {
        enqueue(api.create(body), cb);
    }

    public void myVoiceRoom(Result<RoomModels.MyVoiceRoom> cb) { enqueue(api.myVoiceRoom(), cb); }
    public void voiceSeatPlans(Result<RoomModels.SeatPlansResponse> cb) { enqueue(api.voiceSeatPlans(), cb); }
    public void enterVoiceRoom(Result<RoomModels.RoomSession> cb) { enqueue(api.enterVoiceRoom(), cb); }

    /**
     * Without a kind this goes to the list endpoint; the overload below sends the extra kind to
     * listKind instead.
     */
    public void list(String type,int page,int limit,Result<RoomModels.RoomListResponse> cb){enqueue(api.list(type,page,limit),cb);}

    public void list(String type,String kind,int page,int limit,Result<RoomModels.RoomListResponse> cb){enqueue(api.listKind(type,kind,page,limit),cb);}
    public void detail(String roomId, Result<RoomModels.RoomDetail> cb) { enqueue(api.detail(roomId), cb); }

    public void join(String roomId, String code, Result<RoomModels.RoomSession> cb) {
        enqueue(api.join(roomId, new RoomModels.JoinRoomRequest(code)), cb);
    }
    public void leave(String roomId, Result<ApiModels.SimpleResponse> cb) { enqueue(api.leave(roomId), cb); }
    /**
     * The end endpoint takes a body argument, so an empty map is passed for it.
     */
    public void end(String roomId, Result<ApiModels.SimpleResponse> cb) { enqueue(api.end(roomId, new HashMap<>()), cb); }
    public void heartbeat(String roomId, Result<RoomModels.HeartbeatResponse> cb) { enqueue(api.heartbeat(roomId), cb); }

    public void renewToken(String roomId, Result<RoomModels.TokenResponse> cb) { enqueue(api.renewToken(roomId), cb); }

    /** Fire-and-forget. */
    public void reveal(String roomId) {
        // Both callbacks are empty, so the caller learns nothing about success or failure, and no
        // error string is built.
        api.reveal(roomId).enqueue(new Callback<ApiModels.SimpleResponse>() {
            @Override public void onResponse(Call<ApiModels.SimpleResponse> call, Response<ApiModels.SimpleResponse> response) {}
            @Override public void onFailure(Call<ApiModels.SimpleResponse> call, Throwable t) {}
        });
    }

    public void members(String roomId,int page,int limit,Result<RoomModels.MemberListResponse> cb){enqueue(api.members(roomId,page,limit),cb);}
    public void admins(String roomId,Result<RoomModels.AdminListResponse> cb){enqueue(api.admins(roomId),cb);}
    public void blockedUsers(Result<RoomModels.BlockListResponse> cb){enqueue(api.blockedUsers(),cb);}

    /**
     * Passes a null room id, so the request body carries no room scope.
     */
    public void setBlocked(String userId,boolean block,Result<RoomModels.SetBlockedResponse> cb){setBlocked(userId,block,null,cb);}

    /** Block/unblock, optionally scoped to a room (same body shape as kickMember). */
    public void setBlocked(String userId,boolean block,String roomId,Result<RoomModels.SetBlockedResponse> cb){
        // The same request type as kickMember carries the user and the optional room id; block
        // picks the endpoint, true blocking and false unblocking.
        RoomModels.KickMemberRequest body=new RoomModels.KickMemberRequest(userId,roomId);
        enqueue(block?api.blockUser(body):api.unblockUser(body),cb);
    }
    public void setAdmin(String roomId,String userId,boolean set,Result<RoomModels.SetAdminResponse> cb){
        // Here the room id is a separate argument and the body holds only the user; set true adds
        // the admin, false removes it.
        RoomModels.KickMemberRequest body=new RoomModels.KickMemberRequest(userId);
        enqueue(set?api.addAdmin(roomId,body):api.removeAdmin(roomId,body),cb);
    }
    public void setFollowing(String userId,boolean follow,Result<RoomModels.FollowResponse> cb){enqueue(follow?api.follow(userId):api.unfollow(userId),cb);}

    public void takeSeat(String roomId, int index, String mediaType, Result<RoomModels.SeatResponse> cb) {
        // takeSeat asks for a specific seat index, while joinSeat below sends only the media type
        // and no index.
        enqueue(api.takeSeat(roomId, index, new RoomModels.JoinSeatRequest(mediaType)), cb);
    }
    public void joinSeat(String roomId, String mediaType, Result<RoomModels.SeatResponse> cb) {
        enqueue(api.joinSeat(roomId, new RoomModels.JoinSeatRequest(mediaType)), cb);
    }
    public void invite(String roomId,String userId,String mediaType,Result<RoomModels.SeatResponse> cb){enqueue(api.invite(roomId,new RoomModels.InviteRequest(userId,mediaType)),cb);}
    public void respondToInvite(String roomId,String requestId,boolean accept,Result<RoomModels.SeatResponse> cb){enqueue(api.respondToInvite(roomId,requestId,new RoomModels.InviteReplyRequest(accept)),cb);}
    public void leaveSeat(String roomId, Result<RoomModels.SeatResponse> cb) { enqueue(api.leaveSeat(roomId), cb); }
    public void selfMute(String roomId, boolean muted, Result<ApiModels.SimpleResponse> cb) {
        // SeatActionRequest carries one boolean, used as muted here and in muteSeat, as on in
        // setVideo and as locked in lockSeat.
        enqueue(api.selfMute(roomId, new RoomModels.SeatActionRequest(muted)), cb);
    }
    public void setVideo(String roomId, boolean on, Result<ApiModels.SimpleResponse> cb) {
        enqueue(api.setVideo(roomId, new RoomModels.SeatActionRequest(on)), cb);
    }
    public void lockSeat(String roomId, int index, boolean locked, Result<RoomModels.SeatResponse> cb) {
        enqueue(api.lockSeat(roomId, index, new RoomModels.SeatActionRequest(locked)), cb);
    }
    public void muteSeat(String roomId, int index, boolean muted, Result<RoomModels.SeatResponse> cb) {
        enqueue(api.muteSeat(roomId, index, new RoomModels.SeatActionRequest(muted)), cb);
    }
    public void setSpotlight(String roomId, int index, Result<RoomModels.SeatResponse> cb) {
        enqueue(api.setSpotlight(roomId, index), cb);
    }
    public void kickSeat(String roomId, int index, Result<RoomModels.SeatResponse> cb) {
        enqueue(api.kickSeat(roomId, index), cb);
    }
    public void lockRoom(String roomId, boolean locked, Result<RoomModels.LockRoomResponse> cb) {
        enqueue(api.lockRoom(roomId, new RoomModels.LockRoomRequest(locked)), cb);
    }
    public void kickMember(String roomId, String userId, Result<RoomModels.KickMemberResponse> cb) {
        enqueue(api.kickMember(roomId, new RoomModels.KickMemberRequest(userId)), cb);
    }
    public void giftTicker(String after, Result<RoomModels.GiftTickerResponse> cb) {
        enqueue(api.giftTicker(after), cb);
    }

    public void participants(String roomId, Result<RoomModels.ParticipantsResponse> cb) {
        enqueue(api.participants(roomId), cb);
    }

    /** Flags this room and device for debugging on the backend. */
    public void debugFlag(String roomId, String device, String note, Result<ApiModels.SimpleResponse> cb) {
        enqueue(api.debugFlag(roomId, new DebugFlagRequest(device, note)), cb);
    }

    public void listRequests(String roomId, Result<RoomModels.SeatRequestListResponse> cb) {
        enqueue(api.listRequests(roomId), cb);
    }
    public void approveRequest(String roomId, String requestId, Result<RoomModels.SeatResponse> cb) {
        enqueue(api.approveRequest(roomId, requestId), cb);
    }
    public void rejectRequest(String roomId, String requestId, Result<RoomModels.SeatResponse> cb) {
        enqueue(api.rejectRequest(roomId, requestId), cb);
    }

    /**
     * A null callback is allowed and simply drops the outcome. Success needs both a 2xx status and
     * a non-null body: a 204 reply, for example, has a null body and no error body, so it reaches
     * onError with the generic something-went-wrong string.
     */
    private <T> void enqueue(Call<T> call, Result<T> cb) {
        call.enqueue(new Callback<T>() {
            @Override public void onResponse(Call<T> c, Response<T> resp) {
                if (cb == null) return;
                if (resp.isSuccessful() && resp.body() != null) cb.onSuccess(resp.body());
                else cb.onError(parseError(resp));
            }
            @Override public void onFailure(Call<T> c, Throwable t) {
                // Any failure Retrofit reports without an HTTP response, such as a timeout or an
                // unreachable host, maps to the no-internet string; the Throwable itself is
                // discarded.
                if (cb != null) cb.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /**
     * Reads the error body as text and parses it as ApiError via Gson; reading consumes the body,
     * so this can run only once per response. An empty body makes Gson return null and malformed
     * JSON throws, and both, like a missing error body, fall back to the generic string.
     */
    private String parseError(Response<?> resp) {
        try {
            if (resp.errorBody() != null) {
                ApiModels.ApiError err = new Gson().fromJson(resp.errorBody().string(), ApiModels.ApiError.class);
                if (err != null) return err.readable();
            }
        } catch (Exception ignore) {}
        return context.getString(R.string.something_went_wrong);
    }
}
