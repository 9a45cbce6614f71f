/*
 * Referral settings for the current user: a commission percentage, share text, signup, referrer
 * and referee bonus amounts, an app link and whether the user has already used a referral. Unlike
 * most neighbouring models, its JSON keys are camelCase, and the annotations pin those exact
 * spellings.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

public class ReferralSettingsResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /**
     * The percentage is a string, so it must be parsed before it is used in any calculation.
     */
    @SerializedName("commissionPercentage")
    private String commissionPercentage;

    @SerializedName("shareText")
    private String shareText;

    /**
     * The bonus amounts are ints, and a missing key reads as 0.
     */
    @SerializedName("signupBonus")
    private int signupBonus;

    @SerializedName("bonusAmountReferrer")
    private int bonusAmountReferrer;

    @SerializedName("bonusAmountReferee")
    private int bonusAmountReferee;

    @SerializedName("appLink")
    private String appLink;

    /**
     * Primitive boolean, so a missing key reads as false.
     */
    @SerializedName("isReferralUsed")
    private boolean isReferralUsed;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getCommissionPercentage() { return commissionPercentage; }
    public String getShareText() { return shareText; }
    public int getSignupBonus() { return signupBonus; }
    public int getBonusAmountReferrer() { return bonusAmountReferrer; }
    public int getBonusAmountReferee() { return bonusAmountReferee; }
    public String getAppLink() { return appLink; }

    public boolean isReferralUsed() {
        return isReferralUsed;
    }

}
