/*
 * Stand-in for com.facebook.GraphRequest (Facebook Login SDK): the SDK needs Facebook's services,
 * which can't be had here. A "me" request is answered from the access token's own account: the
 * fields asked for (default id,name) that it has; a picture, which no account here has, comes back
 * as a silhouette. The answer is delivered on the main looper.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        Map<String, Object> me = new LinkedHashMap<>();
        for (String field : parameters.getString("fields", "id,name").split(",")) {
            String name = field.trim().split("[.{(]")[0];
            if (name.equals("id")) me.put(name, token.userId);
            else if (name.equals("name") && token.name != null) me.put(name, token.name);
            else if (name.equals("email") && token.email != null) me.put(name, token.email);
            else if (name.equals("picture")) {
                me.put(name, Collections.singletonMap("data", Collections.singletonMap("is_silhouette", true)));
            }
        }
        JSONObject object = new JSONObject(me);
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(object, new GraphResponse(object)));
    }
}
