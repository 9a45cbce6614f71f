/*
 * Supplies BaseStoreFragment with the chat bubble layout and the "chat_bubble" category key it
 * uses.
 */
package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.R;

public class Store_Chat_bubble_Fragment extends BaseStoreFragment {

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_store__chat_bubble_;
    }

    @Override
    protected String getCategory() {
        return "chat_bubble";
    }
}
