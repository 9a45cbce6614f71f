// Stand-in for io.agora.rtm.RtmConstants (Agora RTM 2.x): channel types and error codes.
package io.agora.rtm;

public class RtmConstants {

    public enum RtmChannelType {
        NONE(0), MESSAGE(1), STREAM(2), USER(3);

        private final int value;

        RtmChannelType(int value) { this.value = value; }

        public static int getValue(RtmChannelType type) { return type.value; }
    }

    /**
     * Only these few codes exist here, while Agora's RtmErrorCode lists many more.
     */
    public enum RtmErrorCode {
        OK(0),
        NOT_INITIALIZED(-10001),
        NOT_LOGIN(-10002),
        INSTANCE_ALREADY_RELEASED(-10003),
        CHANNEL_NOT_SUBSCRIBED(-10004),
        CHANNEL_INVALID_TOPIC_NAME(-10005),
        CHANNEL_INVALID_MESSAGE(-10006),
        PRESENCE_INVALID_ARGUMENT(-10007),
        STORAGE_INVALID_METADATA_INSTANCE(-10008);

        private final int value;

        RtmErrorCode(int value) { this.value = value; }

        public static RtmErrorCode getEnum(int value) {
            for (RtmErrorCode c : values()) if (c.value == value) return c;
            return NOT_INITIALIZED;
        }
    }
}
