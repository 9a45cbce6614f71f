package com.calbetro.zagolive.activity;

/** VVIP store package: buy, equip, and unequip VVIP items. */
public class VVip_Package_Activity extends StoreItemsActivity {

    /**
     * Category sent to the store items request.
     */
    @Override protected String category() { return "VVIP"; }
    /**
     * Hard-coded header text.
     */
    @Override protected String screenTitle() { return "VVIP Package"; }
}
