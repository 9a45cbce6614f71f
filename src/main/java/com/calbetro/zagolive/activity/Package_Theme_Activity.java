/*
 * Store item screen that lists the THEME category under the "Package Theme" title.
 */
package com.calbetro.zagolive.activity;

public class Package_Theme_Activity extends StoreItemsActivity {

    @Override
    protected String category() {
        return "THEME";
    }

    @Override
    protected String screenTitle() {
        return "Package Theme";
    }
}
