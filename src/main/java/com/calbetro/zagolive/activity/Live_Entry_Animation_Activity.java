/*
 * Specializes StoreItemsActivity by supplying the category VEHICLE and the title Live Entry
 * animation.
 */
package com.calbetro.zagolive.activity;

public class Live_Entry_Animation_Activity extends StoreItemsActivity {
    @Override protected String category() { return "VEHICLE"; }
    @Override protected String screenTitle() { return "Live Entry animation"; }
}
