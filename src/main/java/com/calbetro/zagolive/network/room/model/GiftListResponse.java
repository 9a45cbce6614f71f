/*
 * Holds one page of gifts decoded by Gson, with the paging counts in the nested Pagination.
 */
package com.calbetro.zagolive.network.room.model;

import com.calbetro.zagolive.model.GiftItem;

import java.util.List;

public class GiftListResponse {

    private boolean success;

    private List<GiftItem> data;

    private Pagination pagination;

    public boolean isSuccess() { return success; }
    public List<GiftItem> getData() { return data; }
    public Pagination getPagination() { return pagination; }

    public static class Pagination {

        private int total_items;

        private int total_pages;

        private int current_page;

        private int limit;

        public int getTotalItems() { return total_items; }
        public int getTotalPages() { return total_pages; }
        public int getCurrentPage() { return current_page; }
        public int getLimit() { return limit; }
    }
}
