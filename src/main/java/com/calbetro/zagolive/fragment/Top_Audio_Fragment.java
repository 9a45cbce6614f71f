package com.calbetro.zagolive.fragment;

/** The voice rooms feed. */
public class Top_Audio_Fragment extends RoomListFragment {
    /**
     * Set in the constructor so the no-argument recreation gets the same feed key.
     */
    public Top_Audio_Fragment() { setArguments(argsFor("VOICE")); }
}
