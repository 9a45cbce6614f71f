package com.calbetro.zagolive.network;

import com.calbetro.zagolive.network.model.CallModels;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

/** 1:1 audio/video call signalling: ringing, answering, keep-alive and hanging up. */
public interface CallApi {

    /** Whether the caller may call this user now, at what rate, and who pays. */
    @GET("calls/can/{userId}")
    Call<CallModels.CanCall> can(@Path("userId") String userId);

    /** Rings the peer; the reply carries the new call and its media credentials. */
    @FormUrlEncoded
    @POST("calls/start")
    Call<CallModels.CallResponse> start(@Field("peerId") String peer);

    /** The call this user is in or being rung for; call is null when there is none. */
    @GET("calls/current")
    Call<CallModels.CallResponse> current();

    @POST("calls/{id}/accept")
    Call<CallModels.CallResponse> accept(@Path("id") String callId);

    @POST("calls/{id}/hang-up")
    Call<CallModels.HangUpResponse> hangUp(@Path("id") String callId);

    /** Keep-alive while ringing or talking; status tells whether the call is still on. */
    @POST("calls/{id}/ping")
    Call<CallModels.HangUpResponse> ping(@Path("id") String callId);
}
