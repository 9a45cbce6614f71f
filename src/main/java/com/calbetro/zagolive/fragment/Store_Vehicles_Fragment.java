/*
 * Store page for the "vehicles" category; BaseStoreFragment handles loading and display with the
 * key and layout returned here.
 */
package com.calbetro.zagolive.fragment;

import com.calbetro.zagolive.R;

/**
 * 🚗 Vehicles — subcategory "vehicles".
 */
public class Store_Vehicles_Fragment extends BaseStoreFragment {
    @Override protected String getCategory() { return "vehicles"; }
    @Override protected int getLayoutResId() { return R.layout.fragment_store__vehicles_; }
}
