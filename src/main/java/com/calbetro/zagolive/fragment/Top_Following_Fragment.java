package com.calbetro.zagolive.fragment;

/** The "FOLLOWING" rooms feed. */
public class Top_Following_Fragment extends RoomListFragment {
    /**
     * Set in the constructor so the no-argument recreation gets the same feed key.
     */
    public Top_Following_Fragment() { setArguments(argsFor("FOLLOWING")); }
}
