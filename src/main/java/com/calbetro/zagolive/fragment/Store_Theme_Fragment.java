/*
 * Store page for the "theme" category; BaseStoreFragment does the work, using the category key and
 * layout supplied here.
 */
package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.R;

/**
 * 🖼️ Theme — subcategory "theme".
 */
public class Store_Theme_Fragment extends BaseStoreFragment {
    @Override protected String getCategory() { return "theme"; }
    @Override protected int getLayoutResId() { return R.layout.fragment_store__theme_; }
}
