/*
 * Checks that NoDoubleClickListener passes on only one of two back-to-back clicks, and passes a
 * click again once MIN_CLICK_TIME plus 50 ms has gone by.
 */
package com.sdk.mobile.manager.login;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class NoDoubleClickListenerTest {
    private int clicks = 0;

    @Test
    public void clicksCloserThanMinClickTimeRunOnce() throws Exception {
        NoDoubleClickListener listener = new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                clicks++;
            }
        };

        listener.onClick(null);
        listener.onClick(null);
        assertEquals(1, clicks);

        Thread.sleep(NoDoubleClickListener.MIN_CLICK_TIME + 50);
        listener.onClick(null);
        assertEquals(2, clicks);
    }
}
