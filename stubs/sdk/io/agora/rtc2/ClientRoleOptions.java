// Stand-in for io.agora.rtc2.ClientRoleOptions (Agora RTC 4.x).
package io.agora.rtc2;

public class ClientRoleOptions {
    public int audienceLatencyLevel = 2;
}
