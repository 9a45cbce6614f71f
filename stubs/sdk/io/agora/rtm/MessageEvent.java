// Stand-in for io.agora.rtm.MessageEvent (Agora RTM 2.x): a message that reached this client. For
// a user message the channel name is the publisher's user id.
package io.agora.rtm;

public class MessageEvent {
    private final RtmConstants.RtmChannelType channelType;
    private final String channelName;
    private final RtmMessage message;
    private final String publisherId;

    public MessageEvent(RtmConstants.RtmChannelType channelType, String channelName, RtmMessage message,
                        String publisherId) {
        this.channelType = channelType;
        this.channelName = channelName;
        this.message = message;
        this.publisherId = publisherId;
    }

    public RtmConstants.RtmChannelType getChannelType() { return channelType; }

    public String getChannelName() { return channelName; }

    public RtmMessage getMessage() { return message; }

    public String getPublisherId() { return publisherId; }
}
