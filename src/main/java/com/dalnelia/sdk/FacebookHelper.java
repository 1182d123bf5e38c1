/*
 * Wraps Facebook login and link sharing for one host activity, and sends each login outcome to
 * native code as a JSON string through TPlatformUtils.onResponseToCpp. init must run first,
 * because it creates the CallbackManager that onActivityResult forwards to and registers the login
 * callback; a login begun with stratLogin completes only if the activity passes its results on. On
 * success a Graph "me" request runs, and the payload is sent from its completion. Cancel and error
 * send the same keys with ret 0 and empty values.
 */
package com.dalnelia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.mob.tools.utils.Hashon;
import com.dalnelia.tplatform.TPlatformUtils;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook 登陆 处理类
 */
public class FacebookHelper {

    /**
     * Sent as java2Cpp2LuaActionId in every login payload from this class.
     */
    private static int ACTION_JAVA_2_CPP_2_LUA_FACEBOOK_LOGIN = 556012;

	/**
	 * Created lazily by getInstance without synchronization, so first access should come from a
	 * single thread.
	 */
	private static FacebookHelper instance = null;
    private static Activity mMainActivity = null;
    /**
     * Echoed unchanged as sdk_login_or_bind in every login payload; set it before stratLogin so it
     * applies to that login.
     */
    public int _sdkLoginOrBind = 1;
    
    private CallbackManager mFbCallback;
    /**
     * Kept because the Graph callback later reads the user id from it, after onSuccess has
     * returned.
     */
    private AccessToken accessToken;
    private ShareDialog _fbShareDialog;
    
    public static FacebookHelper getInstance() {
        if (instance == null) {
            instance = new FacebookHelper();
        }
        return instance;
    }

    public void init(Activity in_mMainActivity)
    {
        mMainActivity = in_mMainActivity;

        mFbCallback = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mFbCallback, new FacebookCallback<LoginResult>() {

        	 @Override
             public void onSuccess(LoginResult loginResult) {
                 Log.i("fblogin", "facebook onSuccess");
                 accessToken = loginResult.getAccessToken();

                 GraphRequest request = GraphRequest.newMeRequest(accessToken,
                         new GraphRequest.GraphJSONObjectCallback() {
                     @Override
                     public void onCompleted(JSONObject fbUserInfo, GraphResponse response) {
                         Log.i("GraphRequest", "----GraphRequest onSuccess");
                         // A missing user object goes through onError, so the native side gets ret
                         // 0 exactly as for an SDK error.
                         if (fbUserInfo == null) {
                             onError(new FacebookException("GraphRequest failed"));
                             return;
                         }


                         // token carries the user id from the access token, and user_id carries
                         // the display name. A missing picture.data.url throws JSONException,
                         // which is only logged, so that login sends no payload.
                         try {
                             //java to cocos2dc
                             String token = accessToken.getUserId();
                             String user_id = fbUserInfo.getString("name");
                             JSONObject pictureJson = fbUserInfo.getJSONObject("picture");
                             JSONObject picDataJson = pictureJson.getJSONObject("data");
                             String icon_url = picDataJson.getString("url");

                             HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                             paramsMap.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_FACEBOOK_LOGIN);
                             paramsMap.put("ret", 1);
                             paramsMap.put("token", token);
                             paramsMap.put("user_id", user_id);
                             paramsMap.put("icon_url", icon_url);
                             paramsMap.put("zone", "");
                             paramsMap.put("sdk_login_or_bind", _sdkLoginOrBind);
                             String paramsJson = new Hashon().fromHashMap(paramsMap);
                             //-----JNI-----////
                             TPlatformUtils.onResponseToCpp(paramsJson);
                         } catch (JSONException e) {
                             e.printStackTrace();
                         }

                     }
                 });

                 Bundle parameters = new Bundle();
                 // Limits the Graph response to these fields; picture must be among them for the
                 // parsing above to succeed.
                 parameters.putString("fields", "id,name,picture");  // 填写想要获取的数据
                 request.setParameters(parameters);
                 // Runs asynchronously, so the payload is sent from onCompleted after onSuccess
                 // has already returned.
                 request.executeAsync();
             }

             @Override
             public void onCancel() {
                 Log.i("fblogin", "facebook onCancel");
             	
                 HashMap<String, Object> paramsMap = new HashMap<String, Object>();
                 paramsMap.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_FACEBOOK_LOGIN);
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

             @Override
             public void onError(FacebookException error) {
                 Log.i("fblogin", "facebook onError");
             	
             	HashMap<String, Object> paramsMap = new HashMap<String, Object>();
             	paramsMap.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_FACEBOOK_LOGIN);
              	paramsMap.put("ret", 0);
              	paramsMap.put("token", "");
              	paramsMap.put("user_id", "");
              	paramsMap.put("icon_url", "");
              	paramsMap.put("zone", "");

     		
                // Unlike cancel, an error adds lmsg and emsg, so the native side can tell the two
                // apart.
                String localizedMsg = error.getLocalizedMessage();
                String errorMsg = error.getMessage();
              	paramsMap.put("lmsg", localizedMsg);
              	paramsMap.put("emsg", errorMsg);

              	paramsMap.put("sdk_login_or_bind", _sdkLoginOrBind);
                 String paramsJson = new Hashon().fromHashMap(paramsMap);
               //-----JNI-----////
                 TPlatformUtils.onResponseToCpp(paramsJson);
             }

         });
    }
    
    /**
     * Asks only for public_profile; the outcome arrives through onActivityResult and the callback
     * registered in init.
     */
    public void stratLogin()
    {
        LoginManager.getInstance().logInWithReadPermissions(mMainActivity, Arrays.asList("public_profile"));
    }

    // 不要漏掉 facebook 相关调用
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Forwards every request code and lets the SDK pick out its own; throws
        // NullPointerException if init has not created mFbCallback.
        mFbCallback.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Builds a share dialog whose callbacks only log; it reuses mFbCallback, so init must run
     * first.
     */
    public void initFBShare()
    {
        _fbShareDialog = new ShareDialog(mMainActivity);
        _fbShareDialog.registerCallback(mFbCallback, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.i("doShareResult", "doShare onSuccess ");
            }

            @Override
            public void onCancel() {
                Log.i("doShareResult", "doShare onCancel ");
            }

            @Override
            public void onError(FacebookException error) {
                Log.i("doShareResult", "doShare onError ");
            }

        });
    }
    
    /**
     * Reads shareUrl and conversation from the JSON text, passing a JSONException to the caller if
     * either is missing, and uses conversation as the post's hashtag. When the SDK reports that
     * link content cannot be shown, nothing is displayed.
     */
    public void doShare(String paramsJson) throws JSONException
    {
        Log.i("doShare", "doShare begin");
        JSONObject paramsJsonObj = new JSONObject(paramsJson);
        String shareUrl = paramsJsonObj.getString("shareUrl");
        String conversation = paramsJsonObj.getString("conversation");
                
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .setShareHashtag(new ShareHashtag.Builder()
                    .setHashtag(conversation)
                    .build())
                    .build();
            ShareDialog.show(mMainActivity, content);
        }
        Log.i("doShare", "doShare end");
    }
}
