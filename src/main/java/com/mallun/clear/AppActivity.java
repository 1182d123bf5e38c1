/*
 * Main Activity of the game. On creation it sets up the Cocos2d-x helper and then each SDK helper
 * in turn, and it passes activity results to the Facebook and Google Play sign-in helpers. As the
 * GooglePayInitListener, it asks the pay helper to sync purchase history once billing setup
 * finishes; AppActivityTest expects one such history answer after start.
 */
package com.mallun.clear;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalnelia.sdk.BornAppHelper;
import com.dalnelia.sdk.FacebookHelper;
import com.dalnelia.sdk.GooglePlayHelper;
import com.dalnelia.tplatform.googlepay.GooglePayHelper;
import com.dalnelia.tplatform.googlepay.GooglePayInitListener;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppActivity extends Activity implements GooglePayInitListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
        BornAppHelper.setMainActivity(this);
        // Brings back the download status saved on an earlier launch, which is what
        // downloadRecordKeepsTheStatusAcrossLaunches relies on.
        BornAppHelper.loadDownloadRecord();
        FacebookHelper.getInstance().init(this);
        FacebookHelper.getInstance().initFBShare();
        GooglePlayHelper.getInstance().init(this);
        new GooglePayHelper().setActivity(this);
        GooglePayHelper.getInstance().initGoolePlayPay(this);
    }

    @Override
    public void onGooglePayInitFinished() {
        GooglePayHelper.getInstance().syncGoogleHistroyPayedCommodities();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both helpers in this order; LoginAndShareTest shows that the Google
        // sign-in comes back with request code 1000.
        FacebookHelper.getInstance().onActivityResult(requestCode, resultCode, data);
        GooglePlayHelper.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
