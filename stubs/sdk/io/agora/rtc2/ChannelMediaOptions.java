// Stand-in for io.agora.rtc2.ChannelMediaOptions (Agora RTC 4.x): a null field leaves that
// option as it was.
package io.agora.rtc2;

public class ChannelMediaOptions {
    public Integer channelProfile;
    public Integer clientRoleType;
    public Boolean publishCameraTrack;
    public Boolean publishMicrophoneTrack;
    public Boolean autoSubscribeAudio;
    public Boolean autoSubscribeVideo;
    public Integer audienceLatencyLevel;
}
