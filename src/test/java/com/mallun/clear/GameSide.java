/*
 * Test helper. start() builds AppActivity and takes it through create to resume. answers() parses
 * the messages logged under the tag cocos2dx, keeps those whose java2Cpp2LuaActionId matches, and
 * returns them in log order.
 */
package com.mallun.clear;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as the game does and reads what the game side received. */
public class GameSide {
    public static AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    public static List<JSONObject> answers(int actionId) throws JSONException {
        List<JSONObject> answers = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("cocos2dx")) {
            // The JSON starts after the first space of each message; if a message has no JSON
            // there, new JSONObject throws.
            JSONObject answer = new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
            if (answer.getInt("java2Cpp2LuaActionId") == actionId) {
                answers.add(answer);
            }
        }
        return answers;
    }
}
