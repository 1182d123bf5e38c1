/*
 * Click listener that forwards a click to onNoDoubleClick only if more than one second has passed
 * since the last accepted click.
 */
package com.sdk.mobile.manager.login;

import android.view.View;

/**
 * 防抖动 抽象类
 */
public abstract class NoDoubleClickListener implements View.OnClickListener{

    public static final int MIN_CLICK_TIME = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = System.currentTimeMillis();
        // After an accepted click at T, a click at T+800 ms is dropped and one at T+1200 ms
        // passes.
        if (Math.abs(currentTime - lastClickTime) > MIN_CLICK_TIME) {
            lastClickTime = currentTime;
            onNoDoubleClick(v);
        }
    }

    /**
     * 不快速点击后实现
     */
    public abstract void onNoDoubleClick(View v);
}
