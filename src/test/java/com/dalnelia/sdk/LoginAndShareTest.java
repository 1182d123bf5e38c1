/*
 * Tests of Facebook and Google sign-in and of Facebook sharing. A test starts a sign-in,
 * userAnswers feeds the user's answer back through AppActivity.onActivityResult, and
 * GameSide.answers reads what reached the game. Facebook answers arrive under action 556012 and
 * Google answers under 556013, with ret 1 on success and 0 on a cancel or a failure.
 */
package com.dalnelia.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.facebook.GraphRequest;
import com.mallun.clear.AppActivity;
import com.mallun.clear.GameSide;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LoginAndShareTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = GameSide.start();
    }

    /** Hands the user's answer back to the main Activity as the result of the sign-in it started. */
    private int userAnswers(int resultCode, Intent data) {
        // Takes the activity the sign-in started for a result; receiveResult then calls
        // AppActivity.onActivityResult, which hands the result to both helpers.
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(signIn.intent, resultCode, data);
        // Returned so that a test can check which request code the helper used.
        return signIn.requestCode;
    }

    @Test
    public void facebookLoginTellsTheGameTheUser() throws Exception {
        FacebookHelper.getInstance().stratLogin();
        userAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "fb-42").putExtra("name", "Ann")
                .putExtra("picture", "https://pics.test/ann.png"));

        JSONObject answer = GameSide.answers(556012).get(0);
        assertEquals(1, answer.getInt("ret"));
        // token holds the account id and user_id holds the display name.
        assertEquals("fb-42", answer.getString("token"));
        assertEquals("Ann", answer.getString("user_id"));
        assertEquals("https://pics.test/ann.png", answer.getString("icon_url"));
    }

    @Test
    public void facebookLoginCancelledOrFailedTellsTheGameRet0() throws Exception {
        FacebookHelper.getInstance().stratLogin();
        userAnswers(Activity.RESULT_CANCELED, null);
        FacebookHelper.getInstance().stratLogin();
        userAnswers(Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        // The sign-in itself succeeds here, but the profile request after it fails, and the game
        // still gets ret 0.
        GraphRequest.failNextRequest();
        FacebookHelper.getInstance().stratLogin();
        userAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "fb-42"));

        List<JSONObject> answers = GameSide.answers(556012);
        assertEquals(0, answers.get(0).getInt("ret"));
        // A cancel sends no message, while a failure sends its text as both emsg and lmsg.
        assertFalse(answers.get(0).has("emsg"));
        assertEquals(0, answers.get(1).getInt("ret"));
        assertEquals("no network", answers.get(1).getString("emsg"));
        assertEquals("no network", answers.get(1).getString("lmsg"));
        assertEquals(0, answers.get(2).getInt("ret"));
    }

    @Test
    public void doShareShowsALinkShareWithTheHashtag() throws Exception {
        FacebookHelper.getInstance().doShare("{\"shareUrl\":\"https://clear.test/invite\",\"conversation\":\"#clear\"}");

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://clear.test/invite", share.getStringExtra("url"));
        assertEquals("#clear", share.getStringExtra("hashtag"));
        // Without a conversation key, doShare lets the JSONException out to its caller.
        assertThrows(JSONException.class, () -> FacebookHelper.getInstance().doShare("{\"shareUrl\":\"x\"}"));
    }

    @Test
    public void googleSignInTellsTheGameTheAccount() throws Exception {
        GooglePlayHelper.getInstance().stratLogin();
        int requestCode = userAnswers(Activity.RESULT_OK, new Intent().putExtra("id", "g-7").putExtra("name", "Bo")
                .putExtra("photo", "https://pics.test/bo.png"));

        // The Google sign-in is started with request code 1000.
        assertEquals(1000, requestCode);
        JSONObject answer = GameSide.answers(556013).get(0);
        assertEquals(1, answer.getInt("ret"));
        assertEquals("g-7", answer.getString("token"));
        assertEquals("Bo", answer.getString("user_id"));
        assertEquals("https://pics.test/bo.png", answer.getString("icon_url"));
    }

    @Test
    public void googleSignInWithoutAnAccountTellsTheGameRet0() throws Exception {
        GooglePlayHelper.getInstance().stratLogin();
        userAnswers(Activity.RESULT_CANCELED, null);

        assertEquals(0, GameSide.answers(556013).get(0).getInt("ret"));
    }
}
