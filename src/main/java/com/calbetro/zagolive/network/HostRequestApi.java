/*
 * Retrofit endpoints for the host side of a host request and for the agency side, which reviews
 * requests and manages its hosts. The form-encoded POSTs send their arguments as fields, while the
 * GET filters go as query parameters that Retrofit drops when null.
 */
package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.HostModels;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/** /host-request + /agency-center endpoints. */
public interface HostRequestApi {

    // ---- Host side ----
    @GET("host-request/status")
    Call<HostModels.StatusResponse> status();

    @GET("host-request/agencies")
    Call<HostModels.AgenciesResponse> agencies(@Query("q") String query);

    @FormUrlEncoded
    @POST("host-request/send")
    Call<HostModels.SimpleResponse> send(@Field("agency_id") String agencyId,
                                         @Field("live_type") String liveType);

    @POST("host-request/remove")
    Call<HostModels.SimpleResponse> remove();

    // ---- Agency side ----
    @GET("agency-center/requests")
    Call<HostModels.AgencyRequestsResponse> agencyRequests();

    @FormUrlEncoded
    @POST("agency-center/requests/{id}/decide")
    Call<HostModels.SimpleResponse> decide(@Path("id") String requestId,
                                           @Field("action") String action);

    /**
     * from and to are passed as plain strings; no date format is enforced here.
     */
    @GET("agency-center/hosts")
    Call<HostModels.HostsResponse> hosts(@Query("q") String query,
                                         @Query("from") String from,
                                         @Query("to") String to);

    @GET("agency-center/history")
    Call<HostModels.HistoryResponse> history(@Query("q") String query,
                                             @Query("from") String from,
                                             @Query("to") String to);

    @FormUrlEncoded
    @POST("agency-center/hosts/remove")
    Call<HostModels.SimpleResponse> removeHost(@Field("user_id") String userId);
}
