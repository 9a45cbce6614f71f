package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.network.TaskApi;

/** Fan club tab: tasks whose key names FAN. */
public class Regular_Fan_Club_Fragment extends Regular_Daily_Fragment {

    @Override
    protected boolean shows(TaskApi.Task t) {
        return keyNames(t, "FAN");
    }
}
