/*
 * Gson models for host–agency links: a status reply with a user's hosts and pending request,
 * incoming requests and decided history, agency lists, and an agency's host panel with diamond
 * summaries. PersonCard is the shared person row, reused as agency in MyHost and PendingRequest,
 * as user in the request, history and host rows, and as each element of AgenciesResponse. Each
 * field binds to its key through @SerializedName; absent lists stay null and numbers 0.
 */
package com.calbetro.zagolive.network.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class HostModels {
    /**
     * The private constructor keeps the outer class a namespace; only the nested classes get
     * instantiated.
     */
    private HostModels() {}

    public static class PersonCard {
        @SerializedName("user_id")  public String userId;
        @SerializedName("short_id") public String shortId;
        @SerializedName("name")     public String name;
        @SerializedName("avatar")   public String avatar;
        @SerializedName("country")  public String country;
        @SerializedName("hosts")    public int hosts;
        /**
         * earned and the diamond fields below are strings, so any sum or numeric sort must parse
         * them first.
         */
        @SerializedName("earned")   public String earned;

        /**
         * Falls back to userId when shortId is null or empty; for example, shortId "" with userId
         * "u1" gives "u1".
         */
        public String displayId() { return shortId != null && !shortId.isEmpty() ? shortId : userId; }
        /** The person's equipped badge, when the row carries one. */
        @SerializedName("badge") public com.calbetro.zagolive.network.model.ApiModels.Decoration badge;
    }

    // My hosts

    public static class MyHost {
        @SerializedName("agency")            public PersonCard agency;
        @SerializedName("live_type")         public String liveType;
        @SerializedName("earned_diamonds")   public String earnedDiamonds;
        @SerializedName("since")             public String since;
    }

    public static class PendingRequest {
        @SerializedName("id")        public String id;
        @SerializedName("agency")    public PersonCard agency;
        @SerializedName("live_type") public String liveType;
        @SerializedName("created_at") public String createdAt;
    }

    public static class StatusResponse {
        @SerializedName("success")     public boolean success;
        @SerializedName("hosts")       public List<MyHost> hosts;
        @SerializedName("same_agency") public boolean sameAgency;
        /**
         * This field shares its name with the canRequest method below; Java keeps fields and
         * methods apart, and inside the method the bare name refers to this list.
         */
        @SerializedName("can_request") public List<String> canRequest;
        /**
         * A single object, null when the key is absent or JSON null.
         */
        @SerializedName("pending")     public PendingRequest pending;

        /**
         * True only when the list exists and holds an equal string, so matching is case-sensitive;
         * a null list gives false for any type.
         */
        public boolean canRequest(String liveType) {
            return canRequest != null && canRequest.contains(liveType);
        }
    }

    // Incoming agency requests / decision history

    public static class AgencyRequest {
        @SerializedName("id")         public String id;
        @SerializedName("user")       public PersonCard user;
        @SerializedName("live_type")  public String liveType;
        @SerializedName("created_at") public String createdAt;
    }

    public static class AgencyRequestsResponse {
        @SerializedName("success")  public boolean success;
        @SerializedName("requests") public List<AgencyRequest> requests;
    }

    public static class HistoryEntry {
        @SerializedName("id")         public String id;
        @SerializedName("user")       public PersonCard user;
        @SerializedName("live_type")  public String liveType;
        /**
         * The decision outcome is kept as raw text, so compare it with equals.
         */
        @SerializedName("status")     public String status;
        @SerializedName("decided_at") public String decidedAt;
    }

    public static class HistoryResponse {
        @SerializedName("success") public boolean success;
        @SerializedName("history") public List<HistoryEntry> history;
    }

    // List helpers

    public static class AgenciesResponse {
        @SerializedName("success")  public boolean success;
        @SerializedName("agencies") public List<PersonCard> agencies;
    }

    // Agency panel

    public static class HostsSummary {
        @SerializedName("hosts")           public int hosts;
        @SerializedName("audio_diamonds")  public String audioDiamonds;
        @SerializedName("video_diamonds")  public String videoDiamonds;
        @SerializedName("total_diamonds")  public String totalDiamonds;
    }

    public static class TypeDiamonds {
        @SerializedName("live_type") public String liveType;
        @SerializedName("diamonds")  public String diamonds;
    }

    public static class AgencyHostRow {
        @SerializedName("user")          public PersonCard user;
        @SerializedName("live_types")    public List<String> liveTypes;
        @SerializedName("diamonds")      public String diamonds;
        /**
         * A per-type breakdown kept beside the overall diamonds string; the two are not reconciled
         * here.
         */
        @SerializedName("type_diamonds") public List<TypeDiamonds> typeDiamonds;
        @SerializedName("since")         public String since;
    }

    public static class HostsResponse {
        @SerializedName("success") public boolean success;
        @SerializedName("summary") public HostsSummary summary;
        @SerializedName("hosts")   public List<AgencyHostRow> hosts;
    }

    // Generic

    public static class SimpleResponse {
        /**
         * Distinct from the other SimpleResponse types in this package, so refer to it as
         * HostModels.SimpleResponse.
         */
        @SerializedName("success") public boolean success;
        @SerializedName("message") public String message;
    }
}
