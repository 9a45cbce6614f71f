/*
 * Wraps one RTM client, obtained from RoomChat, in a process-wide singleton that allows
 * subscribing, publishing and unsubscribing only after a local login flag is set. Callers must go
 * through getInstance, then init to fetch the client, then login; earlier operations either fail
 * through the callback or return without doing anything. Login success is mirrored into RoomChat's
 * shared flag, so a later login on the same client renews the token instead of logging in again.
 * The class also keeps its own list of message listeners, which notifyListeners fans out to;
 * nothing in this class calls notifyListeners itself.
 */
package com.calbetro.zagolive.room;

import android.content.Context;
import android.util.Log;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConstants;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.SubscribeOptions;

import java.util.ArrayList;
import java.util.List;

public class AgoraRtmManager {
    private static final String TAG = "RTM_SIGNAL_VERBOSE";
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still produce
     * one manager.
     */
    private static AgoraRtmManager instance;
    
    private final Context context;
    private RtmClient rtmClient;
    /**
     * Set true only by the login or renew success callback, and false on login failure or logout
     * success; subscribe, both publish methods, unsubscribe and logout all check it.
     */
    private boolean isLogin = false;
    
    private String currentUserId;
    private String currentAppId;

    public interface RtmMessageListener {
        void onMessageReceived(String peerId, String message);
    }

    private final List<RtmMessageListener> messageListeners = new ArrayList<>();

    private AgoraRtmManager(Context context) {
        // Keeping the application context means the singleton holds no Activity alive.
        this.context = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; contexts passed in later calls are ignored once the
     * instance exists.
     */
    public static synchronized AgoraRtmManager getInstance(Context context) {
        if (instance == null) {
            instance = new AgoraRtmManager(context);
        }
        return instance;
    }

    /** Get the shared RTM Client. */
    public void init(String appId, String userId) {
        this.currentUserId = userId;
        this.currentAppId = appId;
        Log.d(TAG, "RTM Client (shared) for AppId: " + appId + " UID: " + userId);
        // May be null, in which case login reports NOT_INITIALIZED and the listener methods do
        // nothing.
        this.rtmClient = RoomChat.sharedClient(appId, userId);
        if (this.rtmClient == null) {
            Log.e(TAG, "RTM Init Error: shared client unavailable");
        }
    }

    /**
     * With no client yet, the listener is dropped without notice, so it has to be added again
     * after init.
     */
    public void addEventListener(RtmEventListener l) {
        if (rtmClient != null) rtmClient.addEventListener(l);
    }

    public void removeEventListener(RtmEventListener l) {
        if (rtmClient != null) rtmClient.removeEventListener(l);
    }

    public void login(String token, String userId, ResultCallback<Void> callback) {
        // Overwritten before the null check, so a failed login still changes currentUserId.
        this.currentUserId = userId;
        if (rtmClient == null) {
            Log.e(TAG, "RTM Client not initialized. Call init first.");
            if (callback != null) callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED, "RTM Client not initialized", "login"));
            return;
        }

        Log.d(TAG, "Initiating RTM login for UID: " + userId + " with token: " + (token != null ? "EXISTS" : "NULL"));

        // Wraps the caller's callback so that isLogin and the shared flag are updated before the
        // caller hears the result.
        ResultCallback<Void> cb = new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                isLogin = true;
                RoomChat.setSharedLoggedIn(true);
                Log.d(TAG, "RTM Login/renew Success for UID: " + userId);
                if (callback != null) callback.onSuccess(responseInfo);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                isLogin = false;
                Log.e(TAG, "RTM Login Failed: " + errorInfo.toString());
                if (callback != null) callback.onFailure(errorInfo);
            }
        };

        // If the shared client is already logged in, renew the token instead
        // of logging in again.
        if (RoomChat.isSharedLoggedIn()) {
            rtmClient.renewToken(token, cb);
        } else {
            rtmClient.login(token, cb);
        }
    }

    public void logout() {
        // Runs only if this manager saw a successful login; a logout failure leaves both flags
        // unchanged.
        if (rtmClient != null && isLogin) {
            rtmClient.logout(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void responseInfo) {
                    isLogin = false;
                    RoomChat.setSharedLoggedIn(false);
                    Log.d(TAG, "RTM Logout Success");
                }

                @Override
                public void onFailure(ErrorInfo errorInfo) {
                    Log.e(TAG, "RTM Logout Failed: " + errorInfo.toString());
                }
            });
        }
    }

    /**
     * Sends a message to a specific peer.
     */
    public void sendPeerMessage(String targetPeerId, String text, ResultCallback<Void> callback) {
        // Sends only after a successful login; otherwise the callback gets a failure.
        if (!isLogin || rtmClient == null) {
            // Reports a NOT_LOGIN failure through the callback rather than throwing, so callers
            // handle it on the same path as network errors.
            notLoggedIn(callback, "publish");
            return;
        }

        PublishOptions options = new PublishOptions();
        // USER channel type treats targetPeerId as a user id, so the message goes to that one peer
        // rather than to a channel's subscribers.
        options.setChannelType(RtmConstants.RtmChannelType.USER);
        
        rtmClient.publish(targetPeerId, text, options, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d(TAG, "Peer Message Sent to: " + targetPeerId);
                if (callback != null) callback.onSuccess(responseInfo);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "Failed to send peer message: " + errorInfo.toString());
                if (callback != null) callback.onFailure(errorInfo);
            }
        });
    }

    public void subscribe(String channelName, ResultCallback<Void> callback) {
        if (!isLogin || rtmClient == null) {
            Log.e(TAG, "Cannot subscribe: Not logged in or client null");
            notLoggedIn(callback, "subscribe");
            return;
        }
        SubscribeOptions options = new SubscribeOptions();
        // Message and presence events are both requested, so listeners added through
        // addEventListener receive chat messages and join or leave events for this channel.
        options.setWithMessage(true);
        options.setWithPresence(true);
        rtmClient.subscribe(channelName, options, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d(TAG, "Subscribed to channel: " + channelName);
                if (callback != null) callback.onSuccess(responseInfo);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "Failed to subscribe to channel: " + errorInfo.toString());
                if (callback != null) callback.onFailure(errorInfo);
            }
        });
    }

    public void unsubscribe(String channelName) {
        // Without a login this returns without any callback or log, so callers cannot tell it was
        // skipped.
        if (rtmClient == null || !isLogin) return;
        rtmClient.unsubscribe(channelName, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d(TAG, "Unsubscribed from channel: " + channelName);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "Failed to unsubscribe: " + errorInfo.toString());
            }
        });
    }

    public void publishToChannel(String channelName, String text, ResultCallback<Void> callback) {
        if (!isLogin || rtmClient == null) {
            notLoggedIn(callback, "publish");
            return;
        }
        
        PublishOptions options = new PublishOptions();
        // MESSAGE channel type sends to everyone subscribed to channelName, unlike the USER type
        // in sendPeerMessage.
        options.setChannelType(RtmConstants.RtmChannelType.MESSAGE);
        
        rtmClient.publish(channelName, text, options, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void responseInfo) {
                Log.d(TAG, "Channel Message Published to: " + channelName);
                if (callback != null) callback.onSuccess(responseInfo);
            }

            @Override
            public void onFailure(ErrorInfo errorInfo) {
                Log.e(TAG, "Failed to publish channel message: " + errorInfo.toString());
                if (callback != null) callback.onFailure(errorInfo);
            }
        });
    }

    /** Tells the caller that the request came before a successful login. */
    private static void notLoggedIn(ResultCallback<Void> callback, String operation) {
        // The operation name travels in the ErrorInfo; for example, both publish methods pass
        // "publish", so the error alone does not show which of them failed.
        if (callback != null) callback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_LOGIN, "Not logged in or client null", operation));
    }

    public void addListener(RtmMessageListener listener) {
        // The contains check uses equals, so registering the same listener twice leaves one entry
        // and it is notified once.
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener);
        }
    }

    public void removeListener(RtmMessageListener listener) {
        messageListeners.remove(listener);
    }

    public void notifyListeners(String peerId, String message) {
        // Listeners are called in registration order, on whichever thread calls notifyListeners.
        for (RtmMessageListener l : messageListeners) {
            l.onMessageReceived(peerId, message);
        }
    }

    public RtmClient getRtmClient() {
        return rtmClient;
    }

    /**
     * Reflects only this manager's own login and logout results, not RoomChat's shared flag.
     */
    public boolean isLogin() {
        return isLogin;
    }
}
