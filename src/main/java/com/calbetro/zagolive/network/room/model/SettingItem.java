package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * One app setting as a key and its text value.
 */
public class SettingItem {

    @SerializedName("setting_key")
    private String settingKey;

    @SerializedName("setting_value")
    private String settingValue;

    public String getSettingKey() { return settingKey; }
    public String getSettingValue() { return settingValue; }
}
