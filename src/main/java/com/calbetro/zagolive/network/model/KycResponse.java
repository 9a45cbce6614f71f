package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * A seller's KYC: its review status and what was sent. Returned by both the status request and
 * the submission.
 */
public class KycResponse {

    @SerializedName("success")
    private boolean success;

    @SerializedName("message")
    private String message;

    /** NONE, PENDING, APPROVED or REJECTED. */
    @SerializedName("status")
    private String status;

    @SerializedName("full_name")
    private String fullName;

    @SerializedName("id_number")
    private String idNumber;

    /** The reviewer's note, set on a rejection. */
    @SerializedName("note")
    private String note;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getStatus() { return status; }
    public String getFullName() { return fullName; }
    public String getIdNumber() { return idNumber; }
    public String getNote() { return note; }
}
