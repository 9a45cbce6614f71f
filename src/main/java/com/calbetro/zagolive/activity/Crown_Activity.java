package com.calbetro.zagolive.activity;

/** CROWN Package page — shared shop grid, CROWN items only. */
public class Crown_Activity extends StoreItemsActivity {
    /**
     * Filters the shared shop grid to items whose category is exactly this string.
     */
    @Override protected String category() { return "CROWN"; }
    @Override protected String screenTitle() { return "CROWN Package"; }
}
