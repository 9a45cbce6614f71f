/*
 * Wraps the chat, block, report and media REST calls of the AuthApi in a callback style. Each
 * public method builds a Retrofit Call and hands it to enqueue, which returns either the parsed
 * body or a readable message through Result. Nothing is cached between calls; the only state is
 * the API handle and the application Context used to look up error strings. Media goes out in two
 * separate requests: uploadMedia posts the file as multipart, and sendMedia posts a type and URL
 * for a user.
 */
package com.calbetro.zagolive.network;

import android.content.Context;

import com.calbetro.zagolive.R;
import com.calbetro.zagolive.network.model.ApiModels;
import com.calbetro.zagolive.network.model.RoomModels;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** All chat REST calls. */
public class ChatRepository {

    /**
     * Each enqueued call invokes exactly one of these two methods, unless the callback passed in
     * was null.
     */
    public interface Result<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    private final AuthApi api;
    private final Context context;

    public ChatRepository(Context context) {
        // Holds the application Context rather than the caller's, so a queued request does not
        // keep the passed Activity alive.
        this.context = context.getApplicationContext();
        this.api = ApiClient.get(context).auth();
    }

    public void open(String userId, Result<ApiModels.ChatOpenResponse> cb) {
        enqueue(api.openChat(userId), cb);
    }

    public void older(String conversationId, String beforeId, Result<ApiModels.ChatMessagesResponse> cb) {
        // Sends the same value, 30, as refresh; refresh passes null in the beforeId position to
        // get the first page.
        enqueue(api.chatMessages(conversationId, beforeId, 30), cb);
    }

    /** First page only (newest messages). */
    public void refresh(String conversationId, Result<ApiModels.ChatMessagesResponse> cb) {
        enqueue(api.chatMessages(conversationId, null, 30), cb);
    }

    public void send(String userId, String text, Result<ApiModels.SendMessageResponse> cb) {
        enqueue(api.sendMessage(userId, new ApiModels.SendMessageRequest(text)), cb);
    }

    public void markRead(String conversationId, Result<ApiModels.SimpleResponse> cb) {
        enqueue(api.markChatRead(conversationId), cb);
    }

    public void reportReasons(Result<ApiModels.ReportReasonsResponse> cb) {
        enqueue(api.reportReasons(), cb);
    }

    /** Uploads a media file as the multipart "file" part. */
    public void uploadMedia(java.io.File file, String mime, Result<ApiModels.ChatMediaUpload> cb) {
        // OkHttp's MediaType.parse returns null for a string it cannot parse, and the body is then
        // created without a content type.
        okhttp3.RequestBody body = okhttp3.RequestBody.create(file, okhttp3.MediaType.parse(mime));
        // The server receives the file under the form part name "file", with the file's own name
        // as the filename.
        okhttp3.MultipartBody.Part part =
                okhttp3.MultipartBody.Part.createFormData("file", file.getName(), body);
        enqueue(api.uploadChatMedia(part), cb);
    }

    public void sendMedia(String userId, String type, String url,
                          Result<ApiModels.SendMediaResponse> cb) {
        enqueue(api.sendChatMedia(userId, new ApiModels.SendMediaRequest(type, url)), cb);
    }

    public void blockedUsers(Result<RoomModels.BlockListResponse> cb) {
        enqueue(api.chatBlockedUsers(), cb);
    }

    public void deleteMessage(String messageId, Result<ApiModels.SimpleResponse> cb) {
        enqueue(api.deleteChatMessage(messageId), cb);
    }

    public void canCall(String userId, Result<ApiModels.CanCallResponse> cb) {
        enqueue(api.canCall(userId), cb);
    }

    public void blockStatus(String userId, Result<ApiModels.BlockResponse> cb) {
        enqueue(api.blockStatus(userId), cb);
    }

    public void block(String userId, Result<ApiModels.BlockResponse> cb) {
        enqueue(api.blockUser(userId), cb);
    }

    public void unblock(String userId, Result<ApiModels.BlockResponse> cb) {
        enqueue(api.unblockUser(userId), cb);
    }

    public void report(String userId, String reason, String title, String details,
                       Result<ApiModels.SimpleResponse> cb) {
        enqueue(api.reportUser(userId, new ApiModels.ReportRequest(reason, title, details)), cb);
    }

    public void unread(Result<ApiModels.UnreadResponse> cb) {
        enqueue(api.chatUnread(), cb);
    }

    public void conversations(int page, Result<ApiModels.ChatListResponse> cb) {
        enqueue(api.conversations(page), cb);
    }

    /**
     * Retrofit on Android runs these callbacks on the main thread. A 2xx response with a null
     * body, such as an empty 204, counts as an error and goes through parseError.
     */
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
                // A transport failure has no HTTP response, so every cause (timeout, no
                // connection, cancellation) maps to the same no_internet string.
                if (callback != null) callback.onError(context.getString(R.string.no_internet));
            }
        });
    }

    /**
     * Reads the error body as JSON into ApiError and returns its readable() text. An empty body
     * makes Gson return null, and any parse or IO exception is swallowed; both cases fall back to
     * something_went_wrong. The error body can be read only once, which happens here.
     */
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
