package com.calbetro.zagolive.network.room.model;

import java.util.List;

/**
 * Request body for sending a gift.
 *
 * receiver_id holds either a single String or a List of String ids.
 */
public class GiftSendRequest {

    /**
     * Typed Object so the body serializes by runtime type. The String constructors produce a JSON
     * string, and the List constructor produces a JSON array such as ["12","34"].
     */
    private Object receiver_id;

    private int gift_id;

    private int quantity = 1;

    private String context_type;

    private String context_id;

    /** Normal gift to a single user: quantity defaults to 1. */
    public GiftSendRequest(String receiver_id, int gift_id) {
        this.receiver_id = receiver_id;
        this.gift_id = gift_id;
    }

    /** Gift sent with a context type and id. quantity defaults to 1. */
    public GiftSendRequest(String receiver_id, int gift_id, String context_type, String context_id) {
        this.receiver_id = receiver_id;
        this.gift_id = gift_id;
        this.context_type = context_type;
        this.context_id = context_id;
        // Repeats the field initializer. quantity stays 1 until setQuantity changes it.
        this.quantity = 1;
    }

    /**
     * Multi-user gift: receiver_id is the list of user IDs. quantity defaults to 1.
     */
    public GiftSendRequest(List<String> receiver_ids, int gift_id) {
        this.receiver_id = receiver_ids;
        this.gift_id = gift_id;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    /**
     * Replaces both context values together, and passing nulls clears them.
     */
    public void setContext(String contextType, String contextId) {
        this.context_type = contextType;
        this.context_id = contextId;
    }

    public Object getReceiverId() { return receiver_id; }
    public int getGiftId() { return gift_id; }
    public String getContextType() { return context_type; }
    public String getContextId() { return context_id; }
}
