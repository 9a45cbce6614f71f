package com.calbetro.zagolive.fragment;

/** PK battle tab — only rooms currently in a PK session. */
public class PK_Battle_Fragment extends RoomListFragment {
    /**
     * The constructor sets "PK", so this tab filters correctly with no arguments passed in.
     */
    public PK_Battle_Fragment() { setArguments(argsFor("PK")); }
}
