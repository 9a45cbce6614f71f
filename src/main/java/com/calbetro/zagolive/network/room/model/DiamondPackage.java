/*
 * Read-only Gson model of a purchasable diamond package. It holds display data, diamond and bonus
 * counts, list and discounted prices, currency, per-platform store product ids, a highlight text
 * with its flag, an active status and timestamps. Getters return fields as parsed, so a missing
 * number reads as 0 and a missing string as null.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class DiamondPackage {
    @SerializedName("id")
    private String id;
    
    @SerializedName("package_name")
    private String packageName;
    
    @SerializedName("icon")
    private String icon;
    
    @SerializedName("description")
    private String description;
    
    @SerializedName("diamonds")
    private int diamonds;
    
    /**
     * Prices are doubles and are not rounded here, so any display formatting happens elsewhere.
     */
    @SerializedName("purchase_amount")
    private double purchaseAmount;
    
    @SerializedName("after_discount_amount")
    private double afterDiscountAmount;
    
    /**
     * Counted separately from diamonds. This class never adds the two, so a total needs
     * getDiamonds plus getBonusDiamonds.
     */
    @SerializedName("bonus_diamonds")
    private int bonusDiamonds;
    
    @SerializedName("currency_type")
    private String currencyType;
    
    @SerializedName("android_product_id")
    private String androidProductId;
    
    @SerializedName("ios_product_id")
    private String iosProductId;
    
    @SerializedName("hok_text")
    private String hokText;
    
    /**
     * An int flag next to hokText. There is no boolean view, so callers compare the number itself.
     */
    @SerializedName("is_hoke_text")
    private int isHokeText;
    
    @SerializedName("active_status")
    private int activeStatus;
    
    @SerializedName("created_at")
    private String createdAt;
    
    @SerializedName("updated_at")
    private String updatedAt;
    
    // Getters
    public String getId() { return id; }
    public String getPackageName() { return packageName; }
    public String getIcon() { return icon; }
    public String getDescription() { return description; }
    public int getDiamonds() { return diamonds; }
    public double getPurchaseAmount() { return purchaseAmount; }
    public double getAfterDiscountAmount() { return afterDiscountAmount; }
    public int getBonusDiamonds() { return bonusDiamonds; }
    public String getCurrencyType() { return currencyType; }
    public String getAndroidProductId() { return androidProductId; }
    public String getIosProductId() { return iosProductId; }
    public String getHokText() { return hokText; }
    public int getIsHokeText() { return isHokeText; }
    public int getActiveStatus() { return activeStatus; }
    public String getCreatedAt() { return createdAt; }
    public String getUpdatedAt() { return updatedAt; }
}
