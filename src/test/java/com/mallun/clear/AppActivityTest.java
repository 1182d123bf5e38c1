/*
 * Checks that GameSide.start sets up the activity's helpers. BornAppHelper must report status -1,
 * and GooglePayHelper must be bound to this activity and ready to bill. Exactly one
 * purchase-history answer (556015) must have been sent to the game during startup.
 */
package com.mallun.clear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dalnelia.sdk.BornAppHelper;
import com.dalnelia.tplatform.googlepay.GooglePayHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void startSetsUpEveryHelperAndTellsTheGameItsPurchaseHistory() throws Exception {
        AppActivity activity = GameSide.start();

        assertEquals(-1, BornAppHelper.getStatus());
        assertSame(activity, GooglePayHelper.getInstance().mMainActivity);
        assertTrue(GooglePayHelper.getInstance().isGooglePlayBillingReady());
        assertEquals(1, GameSide.answers(556015).size());
    }
}
