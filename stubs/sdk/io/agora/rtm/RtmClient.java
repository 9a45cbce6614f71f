// Stand-in for io.agora.rtm.RtmClient (Agora RTM 2.x), whose SDK is not to be had: one messaging
// client per user id. Messages meet in the in-process registry stubs.sdk.Channels: a channel
// message reaches every client subscribed to the channel (the sender too, if subscribed), a user
// message every client logged in as that user. Tokens are taken as given; calls complete at once
// on the caller's thread.
package io.agora.rtm;

import io.agora.rtm.internal.RtmClientImpl;

public abstract class RtmClient {

    private static RtmClient current;

    public static synchronized RtmClient create(RtmConfig config) {
        current = new RtmClientImpl(config);
        return current;
    }

    /** Releases the client create() made last: it logs out and stops delivering. */
    public static synchronized void release() {
        if (current != null) current.close();
        current = null;
    }

    protected abstract void close();

    public abstract void login(String token, ResultCallback<Void> callback);

    public abstract void logout(ResultCallback<Void> callback);

    public abstract void renewToken(String token, ResultCallback<Void> callback);

    public abstract void subscribe(String channelName, SubscribeOptions options, ResultCallback<Void> callback);

    public abstract void unsubscribe(String channelName, ResultCallback<Void> callback);

    public abstract void publish(String channelName, String message, PublishOptions options, ResultCallback<Void> callback);

    public abstract void addEventListener(RtmEventListener listener);

    public abstract void removeEventListener(RtmEventListener listener);
}
