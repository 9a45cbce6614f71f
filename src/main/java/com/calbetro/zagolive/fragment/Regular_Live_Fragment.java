package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.network.TaskApi;

/** Live tab: tasks whose key names LIVE (watching, commenting, gifting in lives). */
public class Regular_Live_Fragment extends Regular_Daily_Fragment {

    @Override
    protected boolean shows(TaskApi.Task t) {
        return keyNames(t, "LIVE");
    }
}
