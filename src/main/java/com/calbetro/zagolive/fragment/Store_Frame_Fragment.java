/*
 * Supplies BaseStoreFragment with the frame layout and the "frame" category key.
 */
package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.R;

public class Store_Frame_Fragment extends BaseStoreFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_store__frame_;
    }

    @Override
    protected String getCategory() {
        return "frame";
    }
}
