// Stand-in for io.agora.rtm.RtmStorage (Agora RTM 2.x): what the project's RtmStorageImpl
// implements.
package io.agora.rtm;

public abstract class RtmStorage {
    public abstract void setChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> resultCallback);
    public abstract void setUserMetadata(String userID, Metadata data, MetadataOptions options, ResultCallback<Void> resultCallback);
    public abstract void updateChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> resultCallback);
    public abstract void updateUserMetadata(String userID, Metadata data, MetadataOptions options, ResultCallback<Void> resultCallback);
    public abstract void removeChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, Metadata data, MetadataOptions options, String lock, ResultCallback<Void> resultCallback);
    public abstract void removeUserMetadata(String userID, Metadata data, MetadataOptions options, ResultCallback<Void> resultCallback);
    public abstract void getChannelMetadata(String channelName, RtmConstants.RtmChannelType channelType, ResultCallback<Metadata> resultCallback);
    public abstract void getUserMetadata(String userID, ResultCallback<Metadata> resultCallback);
    public abstract void subscribeUserMetadata(String userID, ResultCallback<Void> resultCallback);
    public abstract void unsubscribeUserMetadata(String userID, ResultCallback<Void> resultCallback);
}
