// Stand-in for Google Play Billing's BillingClient: a billing service, not rebuilt. It connects
// at once; SKU queries answer from a catalogue that a run stocks (stock); every billing flow is
// answered unpaid (USER_CANCELED) unless a test's own call (payNextFlow) made the next one paid;
// consuming and the purchase history follow the purchases it made.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingClient {
    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new HashMap<>();
    private static final List<JSONObject> purchases = new ArrayList<>();
    private static final Set<String> unconsumedTokens = new HashSet<>();
    private static boolean nextFlowPaid = false;

    private final PurchasesUpdatedListener listener;
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void stock(String skuDetailsJson) throws JSONException {
        SkuDetails skuDetails = new SkuDetails(skuDetailsJson);
        catalogue.put(skuDetails.getSku(), skuDetails);
    }

    public static void payNextFlow() {
        nextFlowPaid = true;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Setup finishes at once, with OK, on the caller's thread, whereas the real client connects to
     * the Play service asynchronously.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            if (catalogue.containsKey(sku)) {
                found.add(catalogue.get(sku));
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
    }

    /**
     * No purchase screen is shown, and the listener is called before this returns; the real client
     * shows Google Play's purchase UI and reports to the listener later.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!nextFlowPaid) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "unpaid"), null);
            return new BillingResult(BillingResponseCode.OK, "");
        }
        nextFlowPaid = false;
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("orderId", "GPA.STAND-IN." + (purchases.size() + 1))
                    .put("packageName", activity.getPackageName())
                    .put("productId", params.skuDetails.getSku())
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", UUID.randomUUID().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        purchases.add(purchase);
        unconsumedTokens.add(purchase.optString("purchaseToken"));
        List<Purchase> updated = new ArrayList<>();
        updated.add(new Purchase(purchase));
        listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), updated);
        return new BillingResult(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        boolean owned = unconsumedTokens.remove(params.purchaseToken);
        responseListener.onConsumeResponse(new BillingResult(owned ? BillingResponseCode.OK
                : BillingResponseCode.ITEM_NOT_OWNED, ""), params.purchaseToken);
    }

    /**
     * skuType is ignored here, and every purchase made in this run is returned; the real client
     * answers only for the type asked.
     */
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (JSONObject purchase : purchases) {
            records.add(new PurchaseHistoryRecord(purchase));
        }
        responseListener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK, ""), records);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
