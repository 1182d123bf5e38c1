// Stand-in for the Facebook SDK's GraphRequest: there is no Graph API here, so the "me"
// request answers the fields asked for from the signed-in account's AccessToken, or fails
// (no object) when a test's own call (failNextRequest) took the network away.
package com.facebook;

import android.os.Bundle;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();
    private static boolean nextRequestFails;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static void failNextRequest() {
        nextRequestFails = true;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        if (nextRequestFails) {
            nextRequestFails = false;
            callback.onCompleted(null, new GraphResponse());
            return;
        }
        List<String> fields = Arrays.asList(parameters.getString("fields", "id,name").split(","));
        JSONObject me = new JSONObject();
        try {
            if (fields.contains("id")) {
                me.put("id", accessToken.getUserId());
            }
            if (fields.contains("name")) {
                me.put("name", accessToken.name);
            }
            if (fields.contains("picture")) {
                me.put("picture", new JSONObject().put("data", new JSONObject().put("url", accessToken.pictureUrl)));
            }
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        callback.onCompleted(me, new GraphResponse());
    }
}
