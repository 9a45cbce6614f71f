/*
 * Carries a success flag, a message and a list of UserDecorItem entries; with no setters, only
 * reflection-based parsing fills them.
 */
package com.calbetro.zagolive.model;

import java.util.List;

public class InventoryResponse {
    private boolean success;
    private String message;
    private List<UserDecorItem> data;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public List<UserDecorItem> getData() { return data; }
}
