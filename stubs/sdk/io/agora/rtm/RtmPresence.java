// Stand-in for io.agora.rtm.RtmPresence (Agora RTM 2.x): what the project's RtmPresenceImpl
// implements.
package io.agora.rtm;

import java.util.ArrayList;
import java.util.Map;

public abstract class RtmPresence {
    public abstract void getOnlineUsers(String channelName, RtmConstants.RtmChannelType channelType, GetOnlineUsersOptions options, ResultCallback<GetOnlineUsersResult> resultCallback);
    public abstract void getState(String channelName, RtmConstants.RtmChannelType channelType, String userId, ResultCallback<UserState> resultCallback);
    public abstract void getUserChannels(String userId, ResultCallback<ArrayList<ChannelInfo>> resultCallback);
    public abstract void removeState(String channelName, RtmConstants.RtmChannelType channelType, ArrayList<String> keys, ResultCallback<Void> resultCallback);
    public abstract void setState(String channelName, RtmConstants.RtmChannelType channelType, Map<String, String> items, ResultCallback<Void> resultCallback);
    public abstract void whereNow(String userId, ResultCallback<ArrayList<ChannelInfo>> resultCallback);
    public abstract void whoNow(String channelName, RtmConstants.RtmChannelType channelType, PresenceOptions options, ResultCallback<WhoNowResult> resultCallback);
}
