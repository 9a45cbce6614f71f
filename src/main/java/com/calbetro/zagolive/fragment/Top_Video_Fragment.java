/*
 * Room list fragment whose arguments are built by argsFor from "LIVE".
 */
package com.calbetro.zagolive.fragment;

public class Top_Video_Fragment extends RoomListFragment {
    public Top_Video_Fragment() { setArguments(argsFor("LIVE")); }
}
