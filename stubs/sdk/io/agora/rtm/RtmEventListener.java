// Stand-in for io.agora.rtm.RtmEventListener (Agora RTM 2.x).
package io.agora.rtm;

public interface RtmEventListener {
    default void onMessageEvent(MessageEvent event) {}
}
