/*
 * Request body naming a live stream, a reward type and an optional milestone index, with a getter
 * and a setter for each.
 */
package com.calbetro.zagolive.network.room.model;

public class RewardRequest {

    private String live_streaming_id;
    private String reward_type;
    /**
     * Integer so it can be null; with Gson's default settings, a null value is left out of the
     * JSON.
     */
    private Integer milestone_index;

    public RewardRequest(String live_streaming_id, String reward_type, Integer milestone_index) {
        this.live_streaming_id = live_streaming_id;
        this.reward_type = reward_type;
        this.milestone_index = milestone_index;
    }

    // Getters and setters
    public String getLive_streaming_id() {
        return live_streaming_id;
    }

    public void setLive_streaming_id(String live_streaming_id) {
        this.live_streaming_id = live_streaming_id;
    }

    public String getReward_type() {
        return reward_type;
    }

    public void setReward_type(String reward_type) {
        this.reward_type = reward_type;
    }

    public Integer getMilestone_index() {
        return milestone_index;
    }

    public void setMilestone_index(Integer milestone_index) {
        this.milestone_index = milestone_index;
    }
}
