// Stand-in for io.agora.rtm.PublishOptions (Agora RTM 2.x).
package io.agora.rtm;

public class PublishOptions {
    private RtmConstants.RtmChannelType channelType = RtmConstants.RtmChannelType.MESSAGE;

    public void setChannelType(RtmConstants.RtmChannelType type) { channelType = type; }

    public RtmConstants.RtmChannelType getChannelType() { return channelType; }
}
