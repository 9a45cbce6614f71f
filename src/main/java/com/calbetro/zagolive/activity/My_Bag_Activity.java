package com.calbetro.zagolive.activity;

/** "My bag": the item store showing only the items I own, with their use / remove toggle. */
public class My_Bag_Activity extends Item_Store_Activity {

    @Override
    protected boolean bagMode() {
        return true;
    }
}
