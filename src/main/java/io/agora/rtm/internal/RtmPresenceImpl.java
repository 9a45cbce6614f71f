/*
 * Forwards presence queries and state updates for channels and users to a native presence handle,
 * registering each result callback in a per-operation map on RtmClientImpl. A zero handle makes
 * every method fail with NOT_INITIALIZED before any native call. Read-style methods drop a null
 * callback up front and report failures straight to it, while setState and removeState route
 * failures through processFailureCallback and validate arguments first. Requests are issued and
 * their callbacks stored together under the client's mRtmCallbackLock, keyed by the RequestInfo id
 * read after the native call.
 */
package io.agora.rtm.internal;

import io.agora.rtm.ChannelInfo;
import io.agora.rtm.ErrorInfo;
import io.agora.rtm.GetOnlineUsersOptions;
import io.agora.rtm.GetOnlineUsersResult;
import io.agora.rtm.PresenceOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmConstants;
import io.agora.rtm.RtmPresence;
import io.agora.rtm.UserState;
import io.agora.rtm.WhoNowResult;

import java.util.ArrayList;
import java.util.Map;

class RtmPresenceImpl extends RtmPresence {
    private static final String TAG = RtmPresenceImpl.class.getSimpleName();

    /**
     * Native handle shared by all seven native calls; zero means the presence layer is not
     * initialized.
     */
    private long mNativePresence = 0;
    /**
     * Supplies the callback maps, mRtmCallbackLock and the error reason helpers.
     */
    private final RtmClientImpl mRtmClient;

    public RtmPresenceImpl(long nativePresence, RtmClientImpl client) {
        this.mNativePresence = nativePresence;
        this.mRtmClient = client;
    }

    private native void nativeSetState(long nativePresence, String channelName, int channelType,
                                       Map<String, String> items, RequestInfo requestId);

    private native void nativeGetState(long nativePresence, String channelName, int channelType,
                                       String userId, RequestInfo requestId);

    private native void nativeGetOnlineUsers(long nativePresence, String channelName, int channelType,
                                             GetOnlineUsersOptions options, RequestInfo requestId);

    private native void nativeGetUserChannels(long nativePresence, String userId,
                                              RequestInfo requestId);

    private native void nativeWhoNow(long nativePresence, String channelName, int channelType,
                                     PresenceOptions options, RequestInfo requestId);

    private native void nativeWhereNow(long nativePresence, String userId, RequestInfo requestId);

    private native void nativeRemoveState(long nativePresence, String channelName, int channelType,
                                          ArrayList<String> keys, RequestInfo requestId);


    /**
     * Declared synchronized, so the monitor on this object is held before mRtmCallbackLock, the
     * same order removeState uses with its explicit block.
     */
    @Override
    public synchronized void getOnlineUsers(String channelName,
                                            RtmConstants.RtmChannelType channelType,
                                            GetOnlineUsersOptions options,
                                            ResultCallback<GetOnlineUsersResult> resultCallback) {
        if (resultCallback == null) {
            return;
        }
        if (mNativePresence == 0) {
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), "getOnlineUsers"));
            return;
        }
        // A null options argument is replaced by a freshly built GetOnlineUsersOptions, so the
        // native side always receives an object.
        options = options != null ? options : new GetOnlineUsersOptions();
        // Issuing the native call and storing the callback under one lock keeps code that also
        // locks mRtmCallbackLock from seeing the request without its callback.
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestId = new RequestInfo();
            nativeGetOnlineUsers(mNativePresence, channelName,
                    RtmConstants.RtmChannelType.getValue(channelType), options, requestId);
            mRtmClient.mGetOnlineUsersCallback.put(requestId.requestId, resultCallback);
        }
    }

    @Override
    public synchronized void getState(String channelName, RtmConstants.RtmChannelType channelType,
                                      String userId, ResultCallback<UserState> resultCallback) {
        // With no callback the query has no way to report back, so it returns before touching
        // native code.
        if (resultCallback == null) {
            return;
        }
        if (mNativePresence == 0) {
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), "getState"));
            return;
        }
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestId = new RequestInfo();
            nativeGetState(mNativePresence, channelName,
                    RtmConstants.RtmChannelType.getValue(channelType), userId, requestId);
            mRtmClient.mGetStateCallback.put(requestId.requestId, resultCallback);
        }
    }

    @Override
    public synchronized void getUserChannels(String userId,
                                             ResultCallback<ArrayList<ChannelInfo>> resultCallback) {
        if (resultCallback == null) {
            return;
        }
        if (mNativePresence == 0) {
            // Reports the failure straight to the callback using the client's reason text for
            // NOT_INITIALIZED and the method name.
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), "getUserChannels"));
            return;
        }
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestId = new RequestInfo();
            // User-scoped calls such as this and whereNow pass only the user id, with no channel
            // name or type.
            nativeGetUserChannels(mNativePresence, userId, requestId);
            mRtmClient.mGetUserChannelsCallback.put(requestId.requestId, resultCallback);
        }
    }

    @Override
    public void removeState(String channelName, RtmConstants.RtmChannelType channelType,
                            ArrayList<String> keys, ResultCallback<Void> resultCallback) {
        synchronized (this) {
            if (mNativePresence == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "removeState");
                return;
            }
            // A null key list is rejected with PRESENCE_INVALID_ARGUMENT; an empty list is not
            // checked and goes to native code.
            if (keys == null) {
                mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.PRESENCE_INVALID_ARGUMENT, "removeState");
                return;
            }
            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestId = new RequestInfo();
                nativeRemoveState(mNativePresence, channelName,
                        RtmConstants.RtmChannelType.getValue(channelType), keys, requestId);
                // Removals and setState share mModifyStateCallback, both completing with a Void
                // result.
                mRtmClient.mModifyStateCallback.put(requestId.requestId, resultCallback);
            }
        }
    }

    @Override
    public synchronized void setState(String channelName, RtmConstants.RtmChannelType channelType,
                                      Map<String, String> items, ResultCallback<Void> resultCallback) {
        // Unlike the query methods, a null callback is not filtered and is handed to
        // processFailureCallback as is.
        if (mNativePresence == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, "setState");
            return;
        }
        if (items == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.PRESENCE_INVALID_ARGUMENT, "setState");
            return;
        }
        // Every entry is checked before anything is sent, so a map like {mood=busy, seat=null}
        // fails with PRESENCE_INVALID_ARGUMENT on the null value and no native call is made.
        for (Map.Entry<String, String> entry : items.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.PRESENCE_INVALID_ARGUMENT, "setState");
                return;
            }
        }
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestId = new RequestInfo();
            // The channel type enum is converted to its integer value with getValue before
            // crossing into native code.
            nativeSetState(mNativePresence, channelName,
                    RtmConstants.RtmChannelType.getValue(channelType), items, requestId);
            mRtmClient.mModifyStateCallback.put(requestId.requestId, resultCallback);
        }
    }

    @Override
    public synchronized void whereNow(String userId,
                                      ResultCallback<ArrayList<ChannelInfo>> resultCallback) {
        if (resultCallback == null) {
            return;
        }
        if (mNativePresence == 0) {
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), "whereNow"));
            return;
        }
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestId = new RequestInfo();
            // whereNow and getUserChannels take the same arguments but register in separate maps,
            // mWhereNowCallback here and mGetUserChannelsCallback above.
            nativeWhereNow(mNativePresence, userId, requestId);
            mRtmClient.mWhereNowCallback.put(requestId.requestId, resultCallback);
        }
    }

    @Override
    public synchronized void whoNow(String channelName, RtmConstants.RtmChannelType channelType,
                                    PresenceOptions options,
                                    ResultCallback<WhoNowResult> resultCallback) {
        if (resultCallback == null) {
            return;
        }
        if (mNativePresence == 0) {
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED), "whoNow"));
            return;
        }
        // Defaults to a new PresenceOptions when none is given, mirroring getOnlineUsers.
        options = options != null ? options : new PresenceOptions();
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestId = new RequestInfo();
            nativeWhoNow(mNativePresence, channelName,
                    RtmConstants.RtmChannelType.getValue(channelType), options, requestId);
            // The WhoNowResult callback is keyed by the id from RequestInfo, read only after
            // nativeWhoNow returns.
            mRtmClient.mWhoNowCallback.put(requestId.requestId, resultCallback);
        }
    }
}
