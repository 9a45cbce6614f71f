/*
 * Store screen that gives StoreItemsActivity the KING category and its title; the base class does
 * the rest.
 */
package com.calbetro.zagolive;

import com.calbetro.zagolive.activity.StoreItemsActivity;

/** KING tier in the store. */
public class King_Package_Activity extends StoreItemsActivity {

    @Override
    protected String category() {
        return "KING";
    }

    @Override
    protected String screenTitle() {
        return "KING Package";
    }
}
