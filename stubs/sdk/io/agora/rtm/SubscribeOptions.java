// Stand-in for io.agora.rtm.SubscribeOptions (Agora RTM 2.x).
package io.agora.rtm;

public class SubscribeOptions {
    private boolean withMessage = true;
    private boolean withPresence = true;

    public void setWithMessage(boolean on) { withMessage = on; }

    public boolean getWithMessage() { return withMessage; }

    public void setWithPresence(boolean on) { withPresence = on; }
}
