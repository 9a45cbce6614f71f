/*
 * Stand-in for com.facebook.GraphResponse (Facebook Login SDK): the SDK needs Facebook's services,
 * which can't be had here. The answer of a GraphRequest.
 */
package com.facebook;

import org.json.JSONObject;

public final class GraphResponse {

    private final JSONObject object;

    GraphResponse(JSONObject object) {
        this.object = object;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + object + "}";
    }
}
