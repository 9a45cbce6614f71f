package com.calbetro.zagolive.activity;

/** VIP store package: buy, equip, and unequip VIP items. */
public class Vip_Activity extends StoreItemsActivity {

    /**
     * Category sent to the store items request.
     */
    @Override protected String category() { return "VIP"; }
    /**
     * Hard-coded header text.
     */
    @Override protected String screenTitle() { return "VIP Package"; }
}
