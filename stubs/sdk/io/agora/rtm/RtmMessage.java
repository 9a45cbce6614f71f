// Stand-in for io.agora.rtm.RtmMessage (Agora RTM 2.x): a message payload (a String here).
package io.agora.rtm;

public class RtmMessage {
    private final Object data;

    public RtmMessage(Object data) { this.data = data; }

    public Object getData() { return data; }
}
