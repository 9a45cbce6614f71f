/*
 * Wraps a native stream-channel handle and turns each Java call into an asynchronous native
 * request whose result callback is parked in a table owned by the attached RtmClientImpl. Every
 * request method first checks the handle: zero means released and yields
 * INSTANCE_ALREADY_RELEASED. It then issues the native call and stores the callback while holding
 * the client's mRtmCallbackLock. attach must supply the client before any request, since the
 * failure and registration paths dereference mRtmClient. release detaches from the client,
 * destroys the native object and zeroes the handle, so the same checks reject later calls.
 */
package io.agora.rtm.internal;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.JoinChannelOptions;
import io.agora.rtm.JoinTopicOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConstants.RtmErrorCode;
import io.agora.rtm.StreamChannel;
import io.agora.rtm.SubscribeTopicResult;
import io.agora.rtm.TopicMessageOptions;
import io.agora.rtm.TopicOptions;

import java.util.ArrayList;

/**
 * All public methods are synchronized on this instance, so release cannot zero or destroy the
 * handle while another call is using it; requests take this monitor first and the client's
 * callback lock second.
 */
class StreamChannelImpl extends StreamChannel {
    private final static String TAG = StreamChannelImpl.class.getSimpleName();
    private RtmClientImpl mRtmClient;
    /**
     * Zero is the released or never-created state that every method tests before touching native
     * code.
     */
    private long mNativeChannel = 0;

    public StreamChannelImpl(long nativeChannel) {
        mNativeChannel = nativeChannel;
    }

    @Override
    public synchronized String getChannelName() {
        // After release the name is reported as an empty string rather than reaching into a
        // destroyed native object.
        if (mNativeChannel == 0) {
            return "";
        }

        return nativeGetChannelName(mNativeChannel);
    }

    @Override
    public synchronized void getSubscribedUserList(String topicName, ResultCallback<ArrayList<String>> resultCallback) {
        // With no callback there is nowhere to report either a result or an error, so the request
        // is dropped entirely.
        if (resultCallback == null) {
            return;
        }

        // The handle is copied to a local so the check and the native call use the same value.
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            resultCallback.onFailure(new ErrorInfo(RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    mRtmClient.getErrorReason(RtmErrorCode.INSTANCE_ALREADY_RELEASED), "getSubscribedUserList"));
            return;
        }

        // Unlike most topic calls here, a null topic is rejected on the Java side with
        // CHANNEL_INVALID_TOPIC_NAME before any native request is made.
        if (topicName == null) {
            resultCallback.onFailure(new ErrorInfo(RtmErrorCode.CHANNEL_INVALID_TOPIC_NAME,
                    mRtmClient.getErrorReason(RtmErrorCode.CHANNEL_INVALID_TOPIC_NAME), "getSubscribedUserList"));
            return;
        }

        // The native call fills ri.requestId, so the callback can only be keyed after it returns.
        // Holding the client lock across both steps keeps any other code synchronized on that lock
        // from seeing the request before its callback is stored.
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo ri = new RequestInfo();
            nativeGetSubscribedUserList(nativeChannel, topicName, ri);
            mRtmClient.mGetSubUsersCallback.put(ri.requestId, resultCallback);
        }
    }

    @Override
    public synchronized void join(JoinChannelOptions options, ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, "join");
            return;
        }

        // A null options argument is replaced with default options, so the native layer always
        // receives an object.
        JoinChannelOptions op = options == null ? new JoinChannelOptions() : options;
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo ri = new RequestInfo();
            nativeJoin(nativeChannel, op, ri);
            mRtmClient.mJoinCallback.put(ri.requestId, resultCallback);
        }
    }

    @Override
    public synchronized void joinTopic(String topicName, JoinTopicOptions options,
            ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, "joinTopic");
            return;
        }

        JoinTopicOptions op = options == null ? new JoinTopicOptions() : options;
        // Here the callback is appended to a queue before the native call rather than keyed by
        // request id. The queue therefore holds callbacks in call order: joinTopic calls A then B
        // leave the queue as [A, B].
        synchronized (mRtmClient.mRtmCallbackLock) {
            mRtmClient.mJoinTopicCallback.offerLast(resultCallback);
            RequestInfo ri = new RequestInfo();
            nativeJoinTopic(nativeChannel, topicName, op, ri);
        }
    }

    @Override
    public synchronized void leave(ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, "leave");
            return;
        }

        // leave uses the queued pattern, so its callback is enqueued before the native request is
        // issued, all under the client lock.
        synchronized (mRtmClient.mRtmCallbackLock) {
            mRtmClient.mLeaveCallback.offerLast(resultCallback);
            RequestInfo ri = new RequestInfo();
            nativeLeave(nativeChannel, ri);
        }
    }

    @Override
    public synchronized void leaveTopic(String topicName, ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, "leaveTopic");
            return;
        }

        // Same queue-before-call ordering as leave, but on the client's separate leave-topic
        // queue.
        synchronized (mRtmClient.mRtmCallbackLock) {
            mRtmClient.mLeaveTopicCallback.offerLast(resultCallback);
            RequestInfo ri = new RequestInfo();
            nativeLeaveTopic(nativeChannel, topicName, ri);
        }
    }

    @Override
    public synchronized void publishTopicMessage(String topicName, String message, TopicMessageOptions options,
            ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    "publishTopicMessage");
            return;
        }

        // The string and binary publish overloads share mPubTopicMsgCallback, keyed by the request
        // id that the native call writes into ri.
        TopicMessageOptions op = options == null ? new TopicMessageOptions() : options;
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo ri = new RequestInfo();
            nativePublishTopicStringMessage(nativeChannel, topicName, message, op, ri);
            mRtmClient.mPubTopicMsgCallback.put(ri.requestId, resultCallback);
        }
    }

    @Override
    public synchronized void publishTopicMessage(String topicName, byte[] message, TopicMessageOptions options,
            ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                    "publishTopicMessage");
            return;
        }

        // A null byte payload fails with CHANNEL_INVALID_MESSAGE. The string overload has no
        // matching check and passes message straight to native code.
        if (message == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.CHANNEL_INVALID_MESSAGE, "publishTopicMessage");
            return;
        }

        TopicMessageOptions op = options == null ? new TopicMessageOptions() : options;
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo ri = new RequestInfo();
            nativePublishTopicBinaryMessage(nativeChannel, topicName, message, op, ri);
            mRtmClient.mPubTopicMsgCallback.put(ri.requestId, resultCallback);
        }
    }

    @Override
    public synchronized RtmErrorCode release() {
        // A second release returns INSTANCE_ALREADY_RELEASED instead of destroying the handle
        // twice.
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            return RtmErrorCode.INSTANCE_ALREADY_RELEASED;
        }

        // Removing this channel from the client's registry happens before the native object is
        // destroyed. Zeroing the field afterwards makes every later call take the released path.
        detach();
        int result = nativeDestroy(nativeChannel);
        mNativeChannel = 0;
        // The native int result is mapped back to an RtmErrorCode through getEnum.
        return RtmErrorCode.getEnum(result);
    }

    @Override
    public synchronized void renewToken(String token, ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, "renewToken");
            return;
        }

        // Token renewal is keyed by request id in mRenewTokenCallback, which is filled only after
        // the native call sets ri.requestId.
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo ri = new RequestInfo();
            nativeRenewToken(nativeChannel, token, ri);
            mRtmClient.mRenewTokenCallback.put(ri.requestId, resultCallback);
        }
    }

    @Override
    public synchronized RtmErrorCode setParameters(String parameters) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            return RtmErrorCode.INSTANCE_ALREADY_RELEASED;
        }
        // This is a synchronous call with no callback: the native return code becomes the method
        // result.
        int result = nativeSetParameters(nativeChannel, parameters);
        return RtmErrorCode.getEnum(result);
    }

    @Override
    public synchronized void subscribeTopic(String topicName,
                                            TopicOptions options,
                                            ResultCallback<SubscribeTopicResult> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            // subscribeTopic reports the released case directly and tolerates a null callback
            // there. On a live channel, however, the null callback is still enqueued in
            // mSubTopicCallback.
            if (resultCallback != null) {
                resultCallback.onFailure(new ErrorInfo(RtmErrorCode.INSTANCE_ALREADY_RELEASED,
                        mRtmClient.getErrorReason(RtmErrorCode.INSTANCE_ALREADY_RELEASED), "subscribeTopic"));
            }
            return;
        }

        TopicOptions op = options == null ? new TopicOptions() : options;
        synchronized (mRtmClient.mRtmCallbackLock) {
            // The queue slot is taken before the native subscribe call so the callback is already
            // in place when the request is issued.
            mRtmClient.mSubTopicCallback.offerLast(resultCallback);
            RequestInfo ri = new RequestInfo();
            nativeSubscribeTopic(nativeChannel, topicName, op, ri);
        }
    }

    @Override
    public synchronized void unsubscribeTopic(String topicName,
                                              TopicOptions options,
                                              ResultCallback<Void> resultCallback) {
        long nativeChannel = mNativeChannel;
        if (nativeChannel == 0) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.INSTANCE_ALREADY_RELEASED, "unsubscribeTopic");
            return;
        }

        // A null topic is rejected before the native call, mirroring getSubscribedUserList.
        if (topicName == null) {
            mRtmClient.processFailureCallback(resultCallback, RtmErrorCode.CHANNEL_INVALID_TOPIC_NAME, "unsubscribeTopic");
            return;
        }

        TopicOptions op = options == null ? new TopicOptions() : options;
        synchronized (mRtmClient.mRtmCallbackLock) {
            RequestInfo ri = new RequestInfo();
            nativeUnsubscribeTopic(nativeChannel, topicName, op, ri);
            mRtmClient.mUnsubTopicCallback.put(ri.requestId, resultCallback);
        }
    }

    public synchronized void attach(RtmClient rtm) {
        // The cast requires the client to be an RtmClientImpl; any other RtmClient type throws
        // ClassCastException. A null client is stored as-is and is not registered.
        mRtmClient = (RtmClientImpl) rtm;
        if (mRtmClient != null) {
            mRtmClient.addChannel(this);
        }
    }

    /**
     * Private and used only by release; with no client attached there is nothing to unregister.
     */
    private synchronized void detach() {
        if (mRtmClient != null) {
            mRtmClient.removeChannel(this);
        }
    }

    private native String nativeGetChannelName(long nativeChannel);

    private native void nativeSubscribeTopic(long nativeChannel, String topic, TopicOptions options, RequestInfo request);

    private native void nativeUnsubscribeTopic(long nativeChannel, String topic, TopicOptions options, RequestInfo request);

    private native void nativePublishTopicStringMessage(long nativeChannel, String topic, String message, TopicMessageOptions options, RequestInfo request);

    private native void nativePublishTopicBinaryMessage(long nativeChannel, String topic, byte[] message, TopicMessageOptions options, RequestInfo request);

    private native void nativeJoin(long nativeChannel, JoinChannelOptions options, RequestInfo request);

    private native void nativeJoinTopic(long nativeChannel, String topic, JoinTopicOptions options, RequestInfo request);

    private native void nativeGetSubscribedUserList(long nativeChannel, String topic, RequestInfo request);

    private native int nativeSetParameters(long nativeChannel, String parameters);

    private native void nativeLeave(long nativeChannel, RequestInfo request);

    private native void nativeLeaveTopic(long nativeChannel, String topic, RequestInfo request);

    private native void nativeRenewToken(long nativeChannel, String token, RequestInfo request);

    /**
     * Static because it acts only on the passed handle. Its int result is what release converts to
     * an error code.
     */
    private static native int nativeDestroy(long nativeChannel);
}
