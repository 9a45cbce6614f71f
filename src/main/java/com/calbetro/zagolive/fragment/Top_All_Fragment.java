package com.calbetro.zagolive.fragment;

/** The "ALL" rooms feed. */
public class Top_All_Fragment extends RoomListFragment {
    /**
     * Set in the constructor so the no-argument recreation gets the same feed key.
     */
    public Top_All_Fragment() { setArguments(argsFor("ALL")); }
}
