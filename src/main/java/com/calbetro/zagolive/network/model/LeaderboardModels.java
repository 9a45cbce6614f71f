/*
 * Gson holders for a leaderboard reply: a month label plus two lists of Entry rows, top and list,
 * keyed by field names since no annotations are used. Entry carries every column a row may use,
 * and absent ones stay 0 or null.
 */
package com.calbetro.zagolive.network.model;

import java.util.List;

public class LeaderboardModels {

    public static class Entry {
        public int rank;
        public String name;
        public String avatar;
        public String value;
        public String userId;
        public String publicId;
        public int level;
        public String tag;
        public int members;
        public int days;
        public long durationSeconds;
        public com.calbetro.zagolive.network.model.ApiModels.Decoration frame;
    }

    public static class Response {
        public String month;
        public List<Entry> top;
        public List<Entry> list;
    }
}
