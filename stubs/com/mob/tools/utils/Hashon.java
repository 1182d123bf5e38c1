// Replacement for MobTools' Hashon (not served): turns a map into JSON with org.json;
// values org.json can't take (a Uri, say) are written as their text.
package com.mob.tools.utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Hashon {
    public String fromHashMap(HashMap<String, Object> map) {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                Object value = JSONObject.wrap(entry.getValue());
                json.put(entry.getKey(), value != null ? value : String.valueOf(entry.getValue()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }
}
