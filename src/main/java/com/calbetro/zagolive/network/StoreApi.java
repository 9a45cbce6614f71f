/*
 * Describes the store calls as a Retrofit interface: listing items, listing owned items, buying,
 * and equipping or unequipping.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.StoreModels;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** Mobile store endpoints — base path /store/* */
public interface StoreApi {

    /**
     * A null category leaves the query parameter out of the URL.
     */
    @GET("store/items")
    Call<StoreModels.ItemsResponse> items(@Query("category") String category);

    @GET("store/my-items")
    Call<StoreModels.MyItemsResponse> myItems();

    @POST("store/items/{id}/buy")
    Call<StoreModels.ActionResponse> buy(
            @Path("id") int itemId,
            @Body StoreModels.BuyRequest body
    );

    /**
     * The {id} slot here takes a userItemId, not the itemId used by buy.
     */
    @POST("store/items/{id}/equip")
    Call<StoreModels.ActionResponse> equip(@Path("id") int userItemId);

    @POST("store/items/{id}/unequip")
    Call<StoreModels.ActionResponse> unequip(@Path("id") int userItemId);
}
