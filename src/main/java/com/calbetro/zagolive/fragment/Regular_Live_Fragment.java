package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.network.TaskApi;

/** Live tab: tasks whose GO action leads to the lives (My_Task_Activity's "LIVE"). */
public class Regular_Live_Fragment extends Regular_Daily_Fragment {

    @Override
    protected boolean shows(TaskApi.Task t) {
        return "LIVE".equals(t.goAction);
    }
}
