// Stand-in for io.agora.rtm.internal.RtmClientImpl (Agora RTM 2.x): the client behind
// RtmClient.create. Besides the messaging it keeps the request bookkeeping that the project's
// own io/agora/rtm/internal classes fill in (callbacks by request id, the stream channels), and
// reports their failures.
package io.agora.rtm.internal;

import io.agora.rtm.ErrorInfo;
import io.agora.rtm.MessageEvent;
import io.agora.rtm.PublishOptions;
import io.agora.rtm.ResultCallback;
import io.agora.rtm.RtmClient;
import io.agora.rtm.RtmConfig;
import io.agora.rtm.RtmConstants.RtmChannelType;
import io.agora.rtm.RtmConstants.RtmErrorCode;
import io.agora.rtm.RtmEventListener;
import io.agora.rtm.RtmMessage;
import io.agora.rtm.SubscribeOptions;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.sdk.Channels;

public class RtmClientImpl extends RtmClient {

    final Object mRtmCallbackLock = new Object();
    final Map<Long, ResultCallback<?>> mAcquireLockCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mGetLocksCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mModifyLockCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mGetStateCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mModifyStateCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mGetOnlineUsersCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mGetUserChannelsCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mWhoNowCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mWhereNowCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mGetMetadataCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mModifyMetadataCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mSubUserMetadataCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mUnsubUserMetadataCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mGetSubUsersCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mJoinCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mPubTopicMsgCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mRenewTokenCallback = new HashMap<>();
    final Map<Long, ResultCallback<?>> mUnsubTopicCallback = new HashMap<>();
    final ArrayDeque<ResultCallback<?>> mJoinTopicCallback = new ArrayDeque<>();
    final ArrayDeque<ResultCallback<?>> mLeaveCallback = new ArrayDeque<>();
    final ArrayDeque<ResultCallback<?>> mLeaveTopicCallback = new ArrayDeque<>();
    final ArrayDeque<ResultCallback<?>> mSubTopicCallback = new ArrayDeque<>();
    private final Set<StreamChannelImpl> streamChannels = new HashSet<>();

    private final String userId;
    private final CopyOnWriteArrayList<RtmEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, Endpoint> subscriptions = new LinkedHashMap<>();
    /** This user's inbox for user messages; non-null while logged in. */
    private Endpoint inbox;

    public RtmClientImpl(RtmConfig config) { userId = config.getUserId(); }

    void processFailureCallback(ResultCallback<?> callback, RtmErrorCode code, String operation) {
        if (callback != null) callback.onFailure(new ErrorInfo(code, getErrorReason(code), operation));
    }

    String getErrorReason(RtmErrorCode code) { return code.name().toLowerCase(Locale.ROOT).replace('_', ' '); }

    void addChannel(StreamChannelImpl channel) { synchronized (streamChannels) { streamChannels.add(channel); } }

    void removeChannel(StreamChannelImpl channel) { synchronized (streamChannels) { streamChannels.remove(channel); } }

    @Override
    public synchronized void login(String token, ResultCallback<Void> callback) {
        if (inbox == null) {
            inbox = new Endpoint("rtm-user/" + userId, userId, RtmChannelType.USER, true);
            Channels.join(inbox.key, inbox);
        }
        callback.onSuccess(null);
    }

    @Override
    public synchronized void logout(ResultCallback<Void> callback) {
        for (Endpoint e : subscriptions.values()) Channels.leave(e.key, e);
        subscriptions.clear();
        if (inbox != null) Channels.leave(inbox.key, inbox);
        inbox = null;
        if (callback != null) callback.onSuccess(null);
    }

    @Override
    public synchronized void renewToken(String token, ResultCallback<Void> callback) {
        if (inbox == null) processFailureCallback(callback, RtmErrorCode.NOT_LOGIN, "renewToken");
        else callback.onSuccess(null);
    }

    @Override
    public synchronized void subscribe(String channelName, SubscribeOptions options, ResultCallback<Void> callback) {
        if (inbox == null) {
            processFailureCallback(callback, RtmErrorCode.NOT_LOGIN, "subscribe");
            return;
        }
        if (!subscriptions.containsKey(channelName)) {
            // Only withMessage is kept from the options and withPresence is dropped, so no
            // subscriber here gets the presence events the real client sends when it is on.
            Endpoint e = new Endpoint("rtm/" + channelName, channelName, RtmChannelType.MESSAGE, options.getWithMessage());
            subscriptions.put(channelName, e);
            Channels.join(e.key, e);
        }
        callback.onSuccess(null);
    }

    @Override
    public synchronized void unsubscribe(String channelName, ResultCallback<Void> callback) {
        Endpoint e = subscriptions.remove(channelName);
        if (e == null) {
            processFailureCallback(callback, RtmErrorCode.CHANNEL_NOT_SUBSCRIBED, "unsubscribe");
            return;
        }
        Channels.leave(e.key, e);
        callback.onSuccess(null);
    }

    @Override
    public void publish(String channelName, String message, PublishOptions options, ResultCallback<Void> callback) {
        Endpoint from;
        synchronized (this) { from = inbox; }
        if (from == null) {
            processFailureCallback(callback, RtmErrorCode.NOT_LOGIN, "publish");
            return;
        }
        if (message == null) {
            processFailureCallback(callback, RtmErrorCode.CHANNEL_INVALID_MESSAGE, "publish");
            return;
        }
        String key = (options.getChannelType() == RtmChannelType.USER ? "rtm-user/" : "rtm/") + channelName;
        Channels.send(key, from, null, message.getBytes(StandardCharsets.UTF_8), null);
        callback.onSuccess(null);
    }

    @Override public void addEventListener(RtmEventListener listener) { listeners.addIfAbsent(listener); }

    @Override public void removeEventListener(RtmEventListener listener) { listeners.remove(listener); }

    @Override
    protected void close() {
        logout(null);
        listeners.clear();
    }

    /** This client in one registry channel: a subscribed message channel, or its user inbox. */
    private final class Endpoint implements Channels.Member {
        final String key;
        final String channelName;
        final RtmChannelType type;
        final boolean withMessage;

        Endpoint(String key, String channelName, RtmChannelType type, boolean withMessage) {
            this.key = key;
            this.channelName = channelName;
            this.type = type;
            this.withMessage = withMessage;
        }

        @Override public String id() { return userId; }

        @Override public void received(Channels.Member from, String topic, byte[] data) {
            if (!withMessage) return;
            String channel = type == RtmChannelType.USER ? from.id() : channelName;
            MessageEvent event = new MessageEvent(type, channel,
                    new RtmMessage(new String(data, StandardCharsets.UTF_8)), from.id());
            for (RtmEventListener l : listeners) l.onMessageEvent(event);
        }

        /**
         * Joins, leaves and state changes of other members raise no listener call here, whereas
         * the real client reports them as presence events.
         */
        @Override public void joined(Channels.Member other) {}

        @Override public void left(Channels.Member other) {}

        @Override public void changed(Channels.Member other) {}

        /**
         * A dropped registry link raises nothing here, whereas the real client reports connection
         * state changes to its listeners.
         */
        @Override public void dropped(boolean recovered) {}
    }
}
