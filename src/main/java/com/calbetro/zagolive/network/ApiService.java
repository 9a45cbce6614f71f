/*
 * Declares the backend endpoints as Retrofit calls resolved against ApiClient's base URL ending in
 * api/v1/. Each method returns a Call that the caller must execute or enqueue. When obtained
 * through ApiClient.getApiService, every call goes through the main client, so it carries the
 * bearer token and gets one refresh-and-retry on a 401. Form endpoints send url-encoded fields,
 * while rechargeUser sends a JSON body through the Gson converter.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.DiamondSellerHistoryResponse;
import com.calbetro.zagolive.network.model.DiamondSellerPackagesResponse;
import com.calbetro.zagolive.network.model.DiamondSellerRechargeRequest;
import com.calbetro.zagolive.network.model.DiamondSellerRechargeResponse;
import com.calbetro.zagolive.network.model.GetProfileResponse;
import com.calbetro.zagolive.network.model.KycResponse;
import com.calbetro.zagolive.network.model.LinksResponse;
import com.calbetro.zagolive.network.model.PolicyStatusResponse;
import com.calbetro.zagolive.network.model.SearchUserResponse;
import com.calbetro.zagolive.network.model.VerifyTransactionResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ApiService {

    // ------------------------------------------------------------------
    // Profile
    // ------------------------------------------------------------------

    @GET("users/me/profile")
    Call<GetProfileResponse> getProfile();

    // ------------------------------------------------------------------
    // Diamond Seller 
    // ------------------------------------------------------------------

    @GET("diamond-seller/policy-status")
    Call<PolicyStatusResponse> getSellerPolicyStatus();

    /**
     * Returns the same DiamondSellerHistoryResponse type as the recharge-history endpoint, so both
     * lists parse with one model.
     */
    @GET("diamond-seller/deposit-history")
    Call<DiamondSellerHistoryResponse> getSellerDepositHistory();

    /**
     * Fields go out as an application/x-www-form-urlencoded body; packageId is a primitive int, so
     * it is always sent.
     */
    @FormUrlEncoded
    @POST("diamond-seller/deposit-request")
    Call<VerifyTransactionResponse> submitSellerDepositRequest(
            @Field("package_id") int packageId,
            @Field("payment_method") String paymentMethod,
            @Field("account_number") String accountNumber,
            @Field("transaction_id") String transactionId
    );

    // KYC: the status, and the submission (name, ID number, uploaded ID photos)
    @GET("diamond-seller/kyc")
    Call<KycResponse> getSellerKyc();

    /**
     * Takes the ID photo URLs as plain strings rather than file parts, so the images must already
     * be uploaded and their URLs known before this call.
     */
    @FormUrlEncoded
    @POST("diamond-seller/kyc")
    Call<KycResponse> submitSellerKyc(
            @Field("full_name") String fullName,
            @Field("id_number") String idNumber,
            @Field("id_front_url") String idFrontUrl,
            @Field("id_back_url") String idBackUrl
    );

    // ------------------------------------------------------------------
    // Diamond Seller Panel — User Search & Recharge
    // ------------------------------------------------------------------

    // Search Users
    @GET("diamond-seller/search-users")
    Call<SearchUserResponse> searchUsers(@Query("q") String query);

    // Recharge User
    @POST("diamond-seller/recharge")
    Call<DiamondSellerRechargeResponse> rechargeUser(
            @Body DiamondSellerRechargeRequest body
    );

    // Recharge History
    @GET("diamond-seller/recharge-history")
    Call<DiamondSellerHistoryResponse> getDiamondSellerHistory(
            @Query("limit") Integer limit
    );

    // ------------------------------------------------------------------
    // Links, looked up by link_key
    // ------------------------------------------------------------------

    @GET("app/links")
    Call<LinksResponse> getLinks(@Query("link_key") String linkKey);

    // ------------------------------------------------------------------
    // Diamond Seller Dashboard — Packages
    // ------------------------------------------------------------------

    // Get Available Packages
    @GET("diamond-seller/packages")
    Call<DiamondSellerPackagesResponse> getDiamondSellerPackages();
}
