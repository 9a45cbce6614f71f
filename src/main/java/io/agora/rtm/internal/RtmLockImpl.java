/*
 * Forwards channel lock requests to a native lock handle and parks each result callback in a map
 * on the owning RtmClientImpl. Every method first checks the handle: zero short-circuits into a
 * NOT_INITIALIZED failure with no native call. Otherwise, holding this object's monitor and then
 * the client's mRtmCallbackLock, it builds a RequestInfo, passes it with the channel type's
 * integer value to the matching native method, and files the callback under requestId.requestId.
 * Acquire and getLocks use their own maps, while release, remove, revoke and set share
 * mModifyLockCallback.
 */
package io.agora.rtm.internal;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.LockDetail;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmConstants;
import io.agora.rtm.RtmLock;

import java.util.ArrayList;

class RtmLockImpl extends RtmLock {

    private static final String TAG = RtmLockImpl.class.getSimpleName();

    /**
     * Native handle passed to every native call; zero is treated as not initialized by each public
     * method.
     */
    private long mNativeLock = 0;
    /**
     * Owner of the callback maps, the shared callback lock and the failure helpers used below.
     */
    private final RtmClientImpl mRtmClient;

    public RtmLockImpl(long nativeLock, RtmClientImpl client) {
        this.mNativeLock = nativeLock;
        this.mRtmClient = client;
    }

    /**
     * Each native method receives the RequestInfo before its id is read, and the Java side keys
     * the callback by that id right after the call returns.
     */
    private native void nativeAcquireLock(long nativeLock, String channelName, int channelType,
                                          String lockName, boolean retry,
                                          RequestInfo requestId);

    private native void nativeGetLocks(long nativeLock, String channelName, int channelType,
                                       RequestInfo requestId);

    private native void nativeReleaseLock(long nativeLock, String channelName, int channelType,
                                          String lockName, RequestInfo requestId);

    private native void nativeRemoveLock(long nativeLock, String channelName, int channelType,
                                         String lockName, RequestInfo requestId);

    private native void nativeRevokeLock(long nativeLock, String channelName, int channelType,
                                         String lockName, String owner, RequestInfo requestId);

    private native void nativeSetLock(long nativeLock, String channelName, int channelType,
                                      String lockName, long ttl, RequestInfo requestId);

    @Override
    public void acquireLock(String channelName, RtmConstants.RtmChannelType channelType,
                            String lockName, boolean retry, ResultCallback<Void> resultCallback) {
        // Every method here takes this object's monitor before mRtmCallbackLock, keeping one lock
        // order across the class.
        synchronized (this) {
            if (mNativeLock == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "acquireLock");
                return;
            }
            // Holding mRtmCallbackLock across both the native call and the put means code that
            // takes the same lock sees the request and its callback together.
            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestId = new RequestInfo();
                nativeAcquireLock(mNativeLock, channelName,
                        RtmConstants.RtmChannelType.getValue(channelType), lockName, retry,
                        requestId);
                // The callback is stored even when null; unlike getLocks there is no early return
                // for a missing callback.
                mRtmClient.mAcquireLockCallback.put(requestId.requestId, resultCallback);
            }
        }
    }

    @Override
    public synchronized void getLocks(String channelName, RtmConstants.RtmChannelType channelType,
                                      ResultCallback<ArrayList<LockDetail>> resultCallback) {
        // A null callback ends the call with no native request, since there would be nowhere to
        // deliver the list.
        if (resultCallback == null) {
            return;
        }

        // Reports the failure directly on the callback with the client's reason text instead of
        // going through processFailureCallback.
        if (mNativeLock == 0) {
            resultCallback.onFailure(new ErrorInfo(RtmConstants.RtmErrorCode.NOT_INITIALIZED,
                    mRtmClient.getErrorReason(RtmConstants.RtmErrorCode.NOT_INITIALIZED),
                    "getLocks"));
            return;
        }

        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo requestId = new RequestInfo();
            nativeGetLocks(mNativeLock, channelName,
                    RtmConstants.RtmChannelType.getValue(channelType), requestId);
            mRtmClient.mGetLocksCallback.put(requestId.requestId, resultCallback);
        }
    }

    @Override
    public void releaseLock(String channelName, RtmConstants.RtmChannelType channelType,
                            String lockName, ResultCallback<Void> resultCallback) {
        synchronized (this) {
            if (mNativeLock == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "releaseLock");
                return;
            }
            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestId = new RequestInfo();
                nativeReleaseLock(mNativeLock, channelName,
                        RtmConstants.RtmChannelType.getValue(channelType), lockName, requestId);
                // Release, remove, revoke and set all file their Void callbacks in the shared
                // mModifyLockCallback map.
                mRtmClient.mModifyLockCallback.put(requestId.requestId, resultCallback);
            }
        }
    }

    @Override
    public void removeLock(String channelName, RtmConstants.RtmChannelType channelType,
                           String lockName, ResultCallback<Void> resultCallback) {
        synchronized (this) {
            if (mNativeLock == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "removeLock");
                return;
            }
            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestId = new RequestInfo();
                nativeRemoveLock(mNativeLock, channelName,
                        RtmConstants.RtmChannelType.getValue(channelType), lockName, requestId);
                mRtmClient.mModifyLockCallback.put(requestId.requestId, resultCallback);
            }
        }
    }

    @Override
    public void revokeLock(String channelName, RtmConstants.RtmChannelType channelType,
                           String lockName, String owner, ResultCallback<Void> resultCallback) {
        synchronized (this) {
            if (mNativeLock == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "revokeLock");
                return;
            }
            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestId = new RequestInfo();
                // Revoke is the only call here that also passes an owner id to native code.
                nativeRevokeLock(mNativeLock, channelName,
                        RtmConstants.RtmChannelType.getValue(channelType), lockName, owner,
                        requestId);
                mRtmClient.mModifyLockCallback.put(requestId.requestId, resultCallback);
            }
        }
    }


    @Override
    public void setLock(String channelName, RtmConstants.RtmChannelType channelType,
                        String lockName, long ttl, ResultCallback<Void> resultCallback) {
        synchronized (this) {
            if (mNativeLock == 0) {
                mRtmClient.processFailureCallback(resultCallback,
                        RtmConstants.RtmErrorCode.NOT_INITIALIZED, "setLock");
                return;
            }
            synchronized (mRtmClient.mRtmCallbackLock) {
                RequestInfo requestId = new RequestInfo();
                // The ttl is forwarded unchanged as a long; no range check happens on the Java
                // side.
                nativeSetLock(mNativeLock, channelName,
                        RtmConstants.RtmChannelType.getValue(channelType), lockName, ttl,
                        requestId);
                mRtmClient.mModifyLockCallback.put(requestId.requestId, resultCallback);
            }
        }
    }


}
