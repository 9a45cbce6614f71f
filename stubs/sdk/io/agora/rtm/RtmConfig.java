// Stand-in for io.agora.rtm.RtmConfig (Agora RTM 2.x): the app id and the user id a client logs
// in as.
package io.agora.rtm;

public class RtmConfig {
    private final String appId;
    private final String userId;

    private RtmConfig(Builder b) {
        appId = b.appId;
        userId = b.userId;
    }

    public String getAppId() { return appId; }

    public String getUserId() { return userId; }

    public static class Builder {
        private final String appId;
        private final String userId;

        public Builder(String appId, String userId) {
            this.appId = appId;
            this.userId = userId;
        }

        public RtmConfig build() { return new RtmConfig(this); }
    }
}
