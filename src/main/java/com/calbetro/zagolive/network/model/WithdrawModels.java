/*
 * Gson data holders for a withdrawal flow, with no logic of their own. InfoResponse carries the
 * balance, minimum diamonds, rate items, payment methods and a nested LiveTarget.
 * WithdrawRequestBody is serialized as the outgoing request, and RequestResponse and
 * HistoryResponse, which holds a list of HistoryItem, are parsed replies. The JSON keys come from
 * @SerializedName, so renaming a Java field leaves the wire format unchanged.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** Gson DTOs for the Cashout / earnings-withdrawal API. */
public final class WithdrawModels {
    /**
     * The private constructor blocks instantiation, so only the nested static types are ever
     * created.
     */
    private WithdrawModels() {}

    /**
     * One rate tier pairing an amount with a diamond count. Both are long, and a key absent from
     * the JSON leaves the field at 0.
     */
    public static class RateItem {
        @SerializedName("amount") public long amount;
        @SerializedName("diamonds") public long diamonds;
    }

    public static class PaymentMethod {
        @SerializedName("id") public int id;
        @SerializedName("name") public String name;
        @SerializedName("hint") public String hint;
        @SerializedName("logoUrl") public String logoUrl;
    }

    /**
     * Gson leaves absent primitive keys at their defaults, so a reply without this block's flags
     * reads as enabled=false, met=false and alreadyRequested=false.
     */
    public static class LiveTarget {
        @SerializedName("enabled") public boolean enabled;
        @SerializedName("met") public boolean met;
        @SerializedName("done_seconds") public long doneSeconds;
        @SerializedName("hours") public int hours;
        @SerializedName("requests_allowed") public int requestsAllowed;
        @SerializedName("requests_used") public int requestsUsed;
        @SerializedName("window_label") public String windowLabel;
        @SerializedName("already_requested") public boolean alreadyRequested;
    }

    /**
     * The lists and liveTarget stay null when their keys are absent, so callers must null-check
     * them before iterating. The balance is kept as a String while minDiamonds is a long.
     */
    public static class InfoResponse {
        @SerializedName("success") public boolean success;
        @SerializedName("enabled") public boolean enabled;
        @SerializedName("currency") public String currency;
        @SerializedName("balance") public String balance;
        @SerializedName("min_diamonds") public long minDiamonds;
        @SerializedName("items") public List<RateItem> items;
        @SerializedName("methods") public List<PaymentMethod> methods;
        @SerializedName("live_target") public LiveTarget liveTarget;
    }

    /**
     * Serialized as the request JSON. Under Gson's default settings, String fields left null are
     * dropped from the output, while diamonds is always written and is 0 if unset.
     */
    public static class WithdrawRequestBody {
        @SerializedName("method") public String method;
        @SerializedName("account_number") public String accountNumber;
        @SerializedName("account_name") public String accountName;
        @SerializedName("diamonds") public long diamonds;
        @SerializedName("live_type") public String liveType;
    }

    public static class RequestResponse {
        @SerializedName("success") public boolean success;
        @SerializedName("id") public String id;
        @SerializedName("amount") public String amount;
        @SerializedName("currency") public String currency;
        @SerializedName("diamonds") public long diamonds;
    }

    public static class HistoryResponse {
        @SerializedName("success") public boolean success;
        @SerializedName("requests") public List<HistoryItem> requests;
    }

    /**
     * Here diamonds is a String, unlike the long in RequestResponse, so numeric use needs an
     * explicit parse.
     */
    public static class HistoryItem {
        @SerializedName("id") public String id;
        @SerializedName("amount") public String amount;
        @SerializedName("currency") public String currency;
        @SerializedName("diamonds") public String diamonds;
        @SerializedName("account_number") public String accountNumber;
        @SerializedName("note") public String note;
        @SerializedName("status") public String status;
        @SerializedName("created_at") public String createdAt;
        @SerializedName("live_type") public String liveType;
    }
}
