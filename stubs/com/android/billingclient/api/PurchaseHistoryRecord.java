// Stand-in for Google Play Billing's PurchaseHistoryRecord: a purchase the stand-in store made.
package com.android.billingclient.api;

import org.json.JSONObject;

public class PurchaseHistoryRecord {
    private final JSONObject json;

    PurchaseHistoryRecord(JSONObject json) {
        this.json = json;
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPurchaseToken() {
        return json.optString("purchaseToken");
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    public String getOriginalJson() {
        return json.toString();
    }
}
