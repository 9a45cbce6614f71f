/*
 * Gson model of the paging block, filled by key and read through getters only.
 */
package com.calbetro.zagolive.network.room.model;

import com.google.gson.annotations.SerializedName;

/**
 * Paging block of list replies. Missing keys read 0.
 */
public class Pagination {

    @SerializedName("total")
    private int total;

    @SerializedName("current_page")
    private int currentPage;

    @SerializedName("limit")
    private int limit;

    /**
     * Taken as sent; nothing here derives it from total and limit.
     */
    @SerializedName("total_pages")
    private int totalPages;

    public int getTotal() { return total; }
    public int getCurrentPage() { return currentPage; }
    public int getLimit() { return limit; }
    public int getTotalPages() { return totalPages; }
}
