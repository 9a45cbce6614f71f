package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.network.TaskApi;

/** Party tab. No task key or GO action the app knows belongs here, so it lists none. */
public class Regular_Party_Fragment extends Regular_Daily_Fragment {

    @Override
    protected boolean shows(TaskApi.Task t) {
        return false;
    }
}
