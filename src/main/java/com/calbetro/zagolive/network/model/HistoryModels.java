/*
 * Gson shapes for a paged live-history reply. LiveHistoryResponse carries one month's DayItem rows
 * plus paging counters and a TargetInfo, whose windows each report a day range, a seconds total,
 * and met and current flags.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Live history + bonus-target response models. JSON keys are given
 * through @SerializedName.
 */
public final class HistoryModels {
    private HistoryModels() {}

    public static class TargetWindow {
        @SerializedName("start_day") public int startDay;
        @SerializedName("end_day")   public int endDay;
        /**
         * Durations here and in DayItem are whole seconds held in a long.
         */
        @SerializedName("seconds")   public long seconds;
        @SerializedName("met")       public boolean met;
        @SerializedName("current")   public boolean current;
    }

    public static class TargetInfo {
        @SerializedName("hours")   public int hours;
        @SerializedName("windows") public List<TargetWindow> windows;
    }

    public static class DayItem {
        @SerializedName("date")    public String date;
        @SerializedName("seconds") public long seconds;
    }

    public static class LiveHistoryResponse {
        @SerializedName("success")         public boolean success;
        @SerializedName("month")           public String month;
        @SerializedName("months")          public List<String> months;
        /**
         * months, items and target stay null when their keys are absent, so check before
         * iterating; counts and totals fall back to 0.
         */
        @SerializedName("items")           public List<DayItem> items;
        @SerializedName("page")            public int page;
        @SerializedName("page_count")      public int pageCount;
        @SerializedName("total")           public int total;
        @SerializedName("total_seconds")   public long totalSeconds;
        @SerializedName("days")            public int days;
        @SerializedName("target")          public TargetInfo target;
    }
}
