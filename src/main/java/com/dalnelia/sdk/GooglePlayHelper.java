/*
 * Wraps Google Sign-In for one host activity and sends the result to native code as a JSON string
 * through TPlatformUtils.onResponseToCpp. init builds the client, stratLogin opens the sign-in
 * screen with request code 1000, and the activity must pass results to onActivityResult, which
 * handles only that code. The payload keys match the Facebook login flow, but use their own action
 * id.
 */
package com.dalnelia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.mob.tools.utils.Hashon;
import com.dalnelia.tplatform.TPlatformUtils;

import java.util.HashMap;

/**
 * Google Play 登陆 处理类
 */
public class GooglePlayHelper {

    /**
     * Sent as java2Cpp2LuaActionId in every payload from this class.
     */
    private static int ACTION_JAVA_2_CPP_2_LUA_GOOGLEPLAY_LOGIN = 556013;

	private static GooglePlayHelper instance = null;
    private static Activity mMainActivity = null;
    /**
     * Echoed as sdk_login_or_bind in every payload; set it before stratLogin.
     */
    public int _sdkLoginOrBind = 1;
    
    private GoogleSignInClient mGoogleSignInClient;
    
    public static GooglePlayHelper getInstance() {
        if (instance == null) {
            instance = new GooglePlayHelper();
        }
        return instance;
    }

    public void init(Activity in_mMainActivity)
    {
    	mMainActivity = in_mMainActivity;
    	// Configure sign-in to request the user's ID, email address, and basic
    	// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
    	GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
    	        .requestEmail()
    	        .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
    	        .build();

    	// Build a GoogleSignInClient with the options specified by gso.
    	mGoogleSignInClient = GoogleSignIn.getClient(mMainActivity, gso);
    }
    
    public void stratLogin()
    {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Request code 1000 must match the check in onActivityResult; needs init to have built
        // mGoogleSignInClient first.
        mMainActivity.startActivityForResult(signInIntent, 1000);	
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (requestCode == 1000) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
        }
    }
    
    /**
     * getResult throws ApiException when sign-in fails or is cancelled, so both cases take the
     * failure branch; only ApiException is caught.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            Log.e("GoogleSignInAccount", "signInResult: success" + account.getId() + "-");
            
             //java to cocos2dc
            String token = account.getId();
            // token carries the account id and user_id the display name; icon_url holds the photo
            // Uri object itself, which is null when the account has no photo.
            String user_id = account.getDisplayName();
            Uri icon_url = account.getPhotoUrl();

            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_GOOGLEPLAY_LOGIN);
            paramsMap.put("ret", 1);
            paramsMap.put("token", token);
            paramsMap.put("user_id", user_id);
            paramsMap.put("icon_url", icon_url);
            paramsMap.put("zone", "");
            paramsMap.put("sdk_login_or_bind", _sdkLoginOrBind);
            String paramsJson = new Hashon().fromHashMap(paramsMap);
          //-----JNI-----////
            TPlatformUtils.onResponseToCpp(paramsJson);

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w("GoogleSignInAccount", "signInResult:failed code=" + e.getStatusCode());
                
            	HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            	paramsMap.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_GOOGLEPLAY_LOGIN);
             	// A failure sends ret 0 with empty fields and, unlike the Facebook error path, no
             	// messages; the status code is only logged.
             	paramsMap.put("ret", 0);
             	paramsMap.put("token", "");
             	paramsMap.put("user_id", "");
             	paramsMap.put("icon_url", "");
             	paramsMap.put("zone", "");
             	paramsMap.put("sdk_login_or_bind", _sdkLoginOrBind);
                String paramsJson = new Hashon().fromHashMap(paramsMap);
              //-----JNI-----////
                TPlatformUtils.onResponseToCpp(paramsJson);
        }
    }
}
