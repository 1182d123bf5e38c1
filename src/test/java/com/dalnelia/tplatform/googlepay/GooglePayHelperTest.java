/*
 * Robolectric tests that run GooglePayHelper against the stub BillingClient and check what it
 * reports to the game. GameSide.answers collects those reports by action id. start() brings up the
 * activity, takes the shared helper and stocks a single "gems" in-app product. buy() places a
 * purchase and returns the newest buy response. The tests read 556014 for the item list, 556015
 * for purchase history and 556016 for purchase results.
 */
package com.dalnelia.tplatform.googlepay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.billingclient.api.BillingClient;
import com.dalnelia.tplatform.TPlatformUtils.EPayResult;
import com.mallun.clear.AppActivity;
import com.mallun.clear.GameSide;
import com.mallun.clear.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GooglePayHelperTest {
    /**
     * Same value as the buy-response action id in TPlatformUtils.
     */
    private static final int BUY_RESPONSE = 556016;

    private AppActivity activity;
    private GooglePayHelper helper;

    @Before
    public void start() throws Exception {
        activity = GameSide.start();
        helper = GooglePayHelper.getInstance();
        // Only "gems" is stocked, so any other product id has nothing to match in the store.
        BillingClient.stock("{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\"}");
    }

    private JSONObject buy(String tradeNo) throws Exception {
        // Buy responses pile up across calls in a test, so only the last one belongs to this
        // purchase.
        helper.useGooglePayMoney(tradeNo, "0.99", "gems", "", "", 0);
        List<JSONObject> answers = GameSide.answers(BUY_RESPONSE);
        return answers.get(answers.size() - 1);
    }

    @Test
    public void fetchCommoditiesTellsTheGameEachItemTheStoreHolds() throws Exception {
        // Two ids are asked for but only one is stocked, so one item is expected back.
        helper.fetchGooglePlayCommodities(new JSONArray("[\"gems\",\"unknown\"]"));

        List<JSONObject> answers = GameSide.answers(556014);
        assertEquals(1, answers.size());
        // Each element of "array" is itself a JSON string and has to be parsed a second time.
        JSONObject item = new JSONObject(answers.get(0).getJSONArray("array").getString(0));
        assertEquals("gems", item.getString("productId"));
    }

    @Test
    public void paidPurchaseIsConsumedAndReportedAsSucceeded() throws Exception {
        // Without this call the flow ends as cancelled; the unpaid case in the next test depends
        // on that.
        BillingClient.payNextFlow();
        JSONObject answer = buy("gems");

        // ret holds the enum ordinal, not the enum name.
        assertEquals(EPayResult.EPayResult_Succeed.ordinal(), answer.getInt("ret"));
        assertEquals("gems", answer.getString("trade_no"));
        assertFalse(answer.getString("purchase_token").isEmpty());
        assertFalse(answer.getString("order_id").isEmpty());
    }

    @Test
    public void unpaidOrUnknownOrNotReadyPurchasesFail() throws Exception {
        // No payNextFlow here, so the purchase fails with USER_CANCELED as its code.
        JSONObject unpaid = buy("gems");
        assertEquals(EPayResult.EPayResult_Fail.ordinal(), unpaid.getInt("ret"));
        assertEquals(BillingClient.BillingResponseCode.USER_CANCELED, unpaid.getInt("code"));

        assertEquals(EPayResult.EPayResult_Fail.ordinal(), buy("unknown").getInt("ret"));
        assertEquals(activity.getString(R.string.google_play_pay_cant_query_item), ShadowToast.getTextOfLatestToast());

        // A new helper that only has the activity set is not ready to bill, so the purchase fails
        // and shows the init-fail toast.
        helper = new GooglePayHelper();
        helper.setActivity(activity);
        assertEquals(EPayResult.EPayResult_Fail.ordinal(), buy("gems").getInt("ret"));
        assertEquals(activity.getString(R.string.google_play_pay_init_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseHistoryTellsTheGameThePurchasesMade() throws Exception {
        BillingClient.payNextFlow();
        String token = buy("gems").getString("purchase_token");
        // The history sync runs after one paid purchase, so the newest record should carry that
        // purchase's token.
        helper.syncGoogleHistroyPayedCommodities();

        List<JSONObject> answers = GameSide.answers(556015);
        // History answers may also come from startup, so the last answer and its last record are
        // read.
        JSONArray records = answers.get(answers.size() - 1).getJSONArray("array");
        JSONObject last = new JSONObject(records.getString(records.length() - 1));
        assertEquals(token, last.getString("purchaseToken"));
        assertEquals("gems", last.getString("productId"));
    }
}
