// Stand-in for io.agora.rtm.StreamChannel (Agora RTM 2.x): what the project's StreamChannelImpl
// implements.
package io.agora.rtm;

import io.agora.rtm.RtmConstants.RtmErrorCode;

import java.util.ArrayList;

public abstract class StreamChannel {
    public abstract String getChannelName();
    public abstract void getSubscribedUserList(String topicName, ResultCallback<ArrayList<String>> resultCallback);
    public abstract void join(JoinChannelOptions options, ResultCallback<Void> resultCallback);
    public abstract void joinTopic(String topicName, JoinTopicOptions options, ResultCallback<Void> resultCallback);
    public abstract void leave(ResultCallback<Void> resultCallback);
    public abstract void leaveTopic(String topicName, ResultCallback<Void> resultCallback);
    public abstract void publishTopicMessage(String topicName, String message, TopicMessageOptions options, ResultCallback<Void> resultCallback);
    public abstract void publishTopicMessage(String topicName, byte[] message, TopicMessageOptions options, ResultCallback<Void> resultCallback);
    public abstract RtmErrorCode release();
    public abstract void renewToken(String token, ResultCallback<Void> resultCallback);
    public abstract RtmErrorCode setParameters(String parameters);
    public abstract void subscribeTopic(String topicName, TopicOptions options, ResultCallback<SubscribeTopicResult> resultCallback);
    public abstract void unsubscribeTopic(String topicName, TopicOptions options, ResultCallback<Void> resultCallback);
}
