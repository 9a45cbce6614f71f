/*
 * Channel and user metadata operations are forwarded to a native storage object identified by a
 * long handle, and each result arrives later through a callback filed with the owning client.
 * Every public method first rejects the call when the handle is 0 and reports NOT_INITIALIZED; the
 * write methods also reject a null Metadata. Otherwise the method takes the client's callback
 * lock, issues the native request with a fresh RequestInfo, and files the callback under that
 * request's id in one of four client maps: modify, get, subscribe or unsubscribe. Locks are always
 * taken in the same order, first this instance and then the client's callback lock.
 */
package io.agora.rtm.internal;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.Metadata;
import io.agora.rtm.MetadataOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmConstants;
import io.agora.rtm.RtmStorage;

/**
 * Holds only the native handle and the owning client. The client supplies the failure-reporting
 * helper and the maps in which pending callbacks wait for their request ids.
 */
class RtmStorageImpl extends RtmStorage {

    private static final String TAG = RtmStorageImpl.class.getSimpleName();

    /**
     * Native handle passed as the first argument to every native call. A value of 0 is treated as
     * not initialized, and each public method then fails through its callback without reaching
     * native code.
     */
    private long mNativeStorage = 0;
    /**
     * Owning client, whose callback lock and callback maps this class shares, so pending results
     * are matched to their callbacks by the client rather than here.
     */
    private final RtmClientImpl mRtmClient;

    RtmStorageImpl(long nativeStorage, RtmClientImpl rtmClient) {
        mNativeStorage = nativeStorage;
        mRtmClient = rtmClient;
    }

    /**
     * Checks run in a fixed order, handle first and then data, so a call with handle 0 and null
     * data reports NOT_INITIALIZED. The channel type enum is converted to its int value for the
     * native layer, and lock is passed through unchanged.
     */
    @Override
    public synchronized void setChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType,
                                                Metadata data, MetadataOptions options, String lock,
                                                ResultCallback<Void> resultCallback) {
        if (mNativeStorage == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, "setChannelMetadata");
            return;
        }

        if (data == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, "setChannelMetadata");
            return;
        }

        // A null options argument is replaced by a default MetadataOptions, so the native call
        // never receives null options. Any other options object is passed as it is.
        final MetadataOptions opt = (options == null ? new MetadataOptions() : options);

        // The client's callback lock is held across both the native call and the put. Any code
        // that also takes this lock therefore sees either no request yet or the request with its
        // callback already filed, never the request without its callback.
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            // The request id is read only after this call returns, so the map key is whatever the
            // RequestInfo holds once the native call is done.
            nativeSetChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), data, opt, lock, requestInfo);
            // Set, update and remove callbacks, for both channels and users, all share
            // mModifyMetadataCallback. A null resultCallback is still stored under its id.
            mRtmClient.mModifyMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * Same flow as setChannelMetadata, but keyed by user ID, with no channel type and no lock
     * argument.
     */
    @Override
    public synchronized void setUserMetadata(String userID, Metadata data, MetadataOptions options,
                                             ResultCallback<Void> resultCallback) {
        if (mNativeStorage == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, "setUserMetadata");
            return;
        }

        if (data == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, "setUserMetadata");
            return;
        }

        final MetadataOptions opt = (options == null ? new MetadataOptions() : options);

        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            nativeSetUserMetadata(mNativeStorage, userID, data, opt, requestInfo);
            mRtmClient.mModifyMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * Update variant of the channel write; the checks, default options and registration in
     * mModifyMetadataCallback match setChannelMetadata step for step.
     */
    @Override
    public synchronized void updateChannelMetadata(String channelName,  RtmConstants.RtmChannelType channelType,
                                                   Metadata data, MetadataOptions options, String lock,
                                                   ResultCallback<Void> resultCallback) {
        if (mNativeStorage == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, "updateChannelMetadata");
            return;
        }

        if (data == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, "updateChannelMetadata");
            return;
        }

        final MetadataOptions opt = (options == null ? new MetadataOptions() : options);

        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            nativeUpdateChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), data, opt, lock, requestInfo);
            mRtmClient.mModifyMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * User counterpart of updateChannelMetadata, again without channel type or lock.
     */
    @Override
    public synchronized void updateUserMetadata(String userID, Metadata data, MetadataOptions options,
                                                ResultCallback<Void> resultCallback) {
        if (mNativeStorage == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, "updateUserMetadata");
            return;
        }

        if (data == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, "updateUserMetadata");
            return;
        }

        final MetadataOptions opt = (options == null ? new MetadataOptions() : options);
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            nativeUpdateUserMetadata(mNativeStorage, userID, data, opt, requestInfo);
            mRtmClient.mModifyMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * Even for removal, data is required, so a null Metadata fails with
     * STORAGE_INVALID_METADATA_INSTANCE before any native call.
     */
    @Override
    public synchronized void removeChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType,
                                                   Metadata data, MetadataOptions options, String lock,
                                                   ResultCallback<Void> resultCallback) {
        if (mNativeStorage == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, "removeChannelMetadata");
            return;
        }

        if (data == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, "removeChannelMetadata");
            return;
        }

        final MetadataOptions opt = (options == null ? new MetadataOptions() : options);

        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            nativeRemoveChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), data, opt, lock, requestInfo);
            mRtmClient.mModifyMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * User counterpart of removeChannelMetadata, also routed to mModifyMetadataCallback.
     */
    @Override
    public synchronized void removeUserMetadata(String userID, Metadata data, MetadataOptions options,
                                                ResultCallback<Void> resultCallback) {
        if (mNativeStorage == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.NOT_INITIALIZED, "removeUserMetadata");
            return;
        }

        if (data == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmConstants.RtmErrorCode.STORAGE_INVALID_METADATA_INSTANCE, "removeUserMetadata");
            return;
        }

        final MetadataOptions opt = (options == null ? new MetadataOptions() : options);

        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            nativeRemoveUserMetadata(mNativeStorage, userID, data, opt, requestInfo);
            mRtmClient.mModifyMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * Reads channel metadata and delivers a Metadata result, so the callback goes to
     * mGetMetadataCallback rather than the modify map.
     */
    @Override
    public synchronized void getChannelMetadata(String channelName,  RtmConstants.RtmChannelType channelType,
                                                ResultCallback<Metadata> resultCallback) {
        // Without a callback there is nowhere to deliver the result, so the request is dropped
        // before the handle check and before any native call.
        if (resultCallback == null) return;

        if (mNativeStorage == 0) {
            // Unlike the write methods, this builds the failure directly, looking up the reason
            // text for NOT_INITIALIZED from the client.
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED),"getChannelMetadata"));
            return;
        }

        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            nativeGetChannelMetadata(mNativeStorage, channelName, RtmConstants.RtmChannelType.getValue(channelType), requestInfo);
            mRtmClient.mGetMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * User counterpart of getChannelMetadata, with the same null-callback and handle checks.
     */
    @Override
    public synchronized void getUserMetadata(String userID, ResultCallback<Metadata> resultCallback) {
        if (resultCallback == null) return;

        if (mNativeStorage == 0) {
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED),"getUserMetadata"));
            return;
        }

        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestInfo = new RequestInfo();
            nativeGetUserMetadata(mNativeStorage, userID, requestInfo);
            mRtmClient.mGetMetadataCallback.put(requestInfo.requestId, resultCallback);
        }
    }

    /**
     * Subscribes to a user's metadata changes. The synchronized block on this gives the same
     * locking as the synchronized methods above, so the lock order stays this instance, then the
     * callback lock.
     */
    @Override
    public void subscribeUserMetadata(String userID, ResultCallback<Void> resultCallback) {
        synchronized (this) {
            if (mNativeStorage == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "subscribeUserMetadata");
                return;
            }

            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestInfo = new RequestInfo();
                nativeSubscribeUserMetadata(mNativeStorage, userID, requestInfo);
                // Pending subscribe results have their own map, separate from the modify and get
                // maps.
                mRtmClient.mSubUserMetadataCallback.put(requestInfo.requestId, resultCallback);
            }
        }
    }

    /**
     * Mirror of subscribeUserMetadata, with no data check; its callback is filed in
     * mUnsubUserMetadataCallback.
     */
    @Override
    public void unsubscribeUserMetadata(String userID, ResultCallback<Void> resultCallback) {
        synchronized (this) {
            if (mNativeStorage == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "unsubscribeUserMetadata");
                return;
            }

            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestInfo = new RequestInfo();
                nativeUnsubscribeUserMetadata(mNativeStorage, userID, requestInfo);
                mRtmClient.mUnsubUserMetadataCallback.put(requestInfo.requestId, resultCallback);
            }
        }
    }


    /**
     * Every native entry point takes the handle first and the RequestInfo last; after each one
     * returns, the Java side reads requestInfo.requestId to key the pending callback. The channel
     * variants receive the channel type as the int from RtmChannelType.getValue.
     */
    private native void nativeSetChannelMetadata(long nativeStorage, String channelName, int channelType,
                                                 Metadata data, MetadataOptions options, String lock,
                                                 RequestInfo requestInfo);

    private native void nativeSetUserMetadata(long nativeStorage, String userID, Metadata data,
                                              MetadataOptions options, RequestInfo requestInfo);

    private native void nativeUpdateChannelMetadata(long nativeStorage, String channelName,int channelType,
                                                    Metadata data, MetadataOptions options, String lock,
                                                    RequestInfo requestInfo);

    private native void nativeUpdateUserMetadata(long nativeStorage, String userID, Metadata data,
                                                 MetadataOptions options, RequestInfo requestInfo);

    private native void nativeRemoveChannelMetadata(long nativeStorage, String channelName, int channelType,
                                                    Metadata data, MetadataOptions options, String lock,
                                                    RequestInfo requestInfo);

    private native void nativeRemoveUserMetadata(long nativeStorage, String userID, Metadata data,
                                                 MetadataOptions options, RequestInfo requestInfo);

    private native void nativeGetChannelMetadata(long nativeStorage, String channelName, int channelType,
                                                 RequestInfo requestInfo);

    private native void nativeGetUserMetadata(long nativeStorage, String userID, RequestInfo requestInfo);

    private native void nativeSubscribeUserMetadata(long nativeStorage, String userID, RequestInfo requestInfo);

    private native void nativeUnsubscribeUserMetadata(long nativeStorage, String userID, RequestInfo requestInfo);
}
