/*
 * Describes the top-up package, history and summary calls, with their response classes nested in
 * the interface as plain public fields.
 */
package com.calbetro.zagolive.network;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/** Top-up endpoints. */
public interface TopUpApi {

    @GET("topup/packages")
    Call<PackagesResponse> packages();

    /**
     * page and limit are ints, so both are always sent in the query.
     */
    @GET("topup/history")
    Call<HistoryResponse> history(@Query("page") int page, @Query("limit") int limit);

    @GET("topup/summary")
    Call<Summary> summary();

    class PackagesResponse {
        public boolean purchaseEnabled;
        public List<Package> packages;
    }

    class Package {
        public int id;
        public long diamonds;
        public long bonusDiamonds;
        /**
         * price is a primitive, while discountPrice below is boxed and so can be null.
         */
        public double price;
        public String currency;
        public String icon;
        public String title;
        public String hookText;
        public Double discountPrice;
    }

    class HistoryResponse {
        public int page;
        public int total;
        public boolean hasMore;
        public List<Item> items;
    }

    class Item {
        public long id;
        public String sellerId;
        public String sellerName;
        public String sellerAvatar;
        public double amount;
        public long diamonds;
        public String currency;
        /**
         * The time is kept as a raw string; nothing here parses it.
         */
        public String at;
    }

    class Summary {
        public long diamonds;
        public String country;
        public String countryCode;
        public String currency;
        /**
         * An object reference that can be null, so check it before reading amount or diamonds.
         */
        public LastRecharge lastRecharge;
    }

    class LastRecharge {
        public double amount;
        public String currency;
        public long diamonds;
        public String at;
    }
}
