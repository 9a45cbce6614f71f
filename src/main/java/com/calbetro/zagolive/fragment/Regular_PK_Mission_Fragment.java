package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.network.TaskApi;

/** PK mission tab: tasks whose key names PK. */
public class Regular_PK_Mission_Fragment extends Regular_Daily_Fragment {

    @Override
    protected boolean shows(TaskApi.Task t) {
        return keyNames(t, "PK");
    }
}
