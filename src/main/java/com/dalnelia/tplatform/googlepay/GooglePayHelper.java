/*
 * Wraps the Google Play Billing client for consumable in-app purchases and reports each outcome to
 * native code through TPlatformUtils. initGoolePlayPay builds and connects the shared
 * mBillingClient. useGooglePayMoney refuses to buy unless that client is ready, and the two query
 * methods call it directly, so they all need initGoolePlayPay to have run first. useGooglePayMoney
 * looks up the product details and launches the billing flow. The result arrives in
 * mPurchaseUpdateListener, which passes each purchased item to handlePurchase to be consumed, and
 * the outcome is reported with buyRespondse tagged by mLastTradeNo. fetchGooglePlayCommodities and
 * syncGoogleHistroyPayedCommodities send product details and purchase history as JSON strings
 * inside a map that Hashon serializes for onResponseToCpp.
 */
package com.dalnelia.tplatform.googlepay;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.mallun.clear.R;
import com.mob.tools.utils.Hashon;
import com.dalnelia.tplatform.TPlatformUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GooglePayHelper
{
    
    /**
     * Set by the constructor, so getInstance returns null until an instance exists, and the newest
     * instance after several are created.
     */
    public static GooglePayHelper mGooglePayHelperInstance;

    /**
     * Put under the "java2Cpp2LuaActionId" key so the receiver of onResponseToCpp can tell
     * product-detail replies (this id) from purchase-history replies (the next one).
     */
    private static int ACTION_JAVA_2_CPP_2_LUA_GET_GOOGLE_PAY_COMMODITIES = 556014;
    private static int ACTION_JAVA_2_CPP_2_LUA_GET_GOOGLE_HISTORY_COMMODITIES = 556015;

    static public GooglePayHelper getInstance()
    {
        return mGooglePayHelperInstance;
    }

    public GooglePayHelper()
    {
        mGooglePayHelperInstance = this;
    }

    /**
     * Used to build the billing client, launch the flow and show toasts; setActivity must be
     * called before initGoolePlayPay or useGooglePayMoney.
     */
    public Activity mMainActivity;

    /**
     * Product id of the purchase in progress, assigned by useGooglePayMoney once billing is ready;
     * every buyRespondse call echoes it, including those from asynchronous listeners, which read
     * whatever value it holds when they run.
     */
    public String mLastTradeNo = "";

    public void setActivity(Activity activity)
    {
        mMainActivity = activity;
    }

    /**
     * Registered on the client in initGoolePlayPay, so it receives the outcome of every
     * launchBillingFlow call made on that client.
     */
    PurchasesUpdatedListener mPurchaseUpdateListener = new PurchasesUpdatedListener ()
    {
        @Override
        public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
            String message = billingResult.getDebugMessage();
            Log.d("gpp", "onPurchasesUpdated debugCode = " + billingResult.getResponseCode() + ", debugMessage = " + message);
            // Only an OK code with at least one purchase counts as success; OK with a null or
            // empty list falls to the last branch and is reported as a failure carrying the OK
            // code.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null && purchases.size() > 0) { 
                // 购买更新成功,逐个处理购买。
                for (Purchase purchaseItem : purchases) {
                    Log.d("gpp", "onPurchasesUpdated is buying " + purchaseItem.getOriginalJson());
                    // Each purchase is reported on its own once its consume finishes, so an update
                    // holding two purchases leads to two buyRespondse calls.
                    handlePurchase(purchaseItem);
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                 // 用户取消了
                Log.d("gpp", "onPurchasesUpdated USER_CANCELED");
                // Cancellation is reported as a plain failure with empty token and order id; only
                // the response code passed through distinguishes it.
                TPlatformUtils.buyRespondse(TPlatformUtils.EPayResult.EPayResult_Fail.ordinal(), billingResult.getResponseCode(), TPlatformUtils.EPayType.EPayType_GooglePlay.ordinal(), mLastTradeNo,"","");             
                    
            } else { 
                // 其他错误
                Log.d("gpp", "onSkuDetailsResponse others, code = " + billingResult.getResponseCode());
                TPlatformUtils.buyRespondse(TPlatformUtils.EPayResult.EPayResult_Fail.ordinal(), billingResult.getResponseCode(), TPlatformUtils.EPayType.EPayType_GooglePlay.ordinal(), mLastTradeNo,"","");

            }
        }
    };

    /**
     * Consumes a purchased item so it can be bought again, and reports success only after the
     * consume call succeeds.
     */
    public void handlePurchase(Purchase purchase) {
        // Pending or unspecified purchases return here without any buyRespondse call, so the
        // native side hears nothing for them from this path.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            Log.d("gpp", "handlePurchase skip, purchaseState = " + purchase.getPurchaseState());
            return;
        }
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchase.getPurchaseToken())
            .build();
        // Read before the asynchronous consume so the listener can report the order id together
        // with the token it receives.
        String orderId = purchase.getOrderId();
        ConsumeResponseListener listener = new ConsumeResponseListener()
        {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
               // 处理消耗掉的商品的后续逻辑
                Log.d("gpp", "onConsumeResponse billingResult = " + billingResult.getResponseCode() + ", purchaseToken = " + purchaseToken);

                // Both branches pass the token and order id and differ only in the result value,
                // so native code gets the order id even when consumption fails.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) 
                {
                        
                    Log.d("gpp", "onConsumeResponse succeed");
                    TPlatformUtils.buyRespondse(TPlatformUtils.EPayResult.EPayResult_Succeed.ordinal(), 
                                                    billingResult.getResponseCode(), 
                                                    TPlatformUtils.EPayType.EPayType_GooglePlay.ordinal(), 
                                                    mLastTradeNo, purchaseToken, orderId);


                } else {
                        
                    Log.d("gpp", "onConsumeResponse fail");
                    TPlatformUtils.buyRespondse(TPlatformUtils.EPayResult.EPayResult_Fail.ordinal(),
                                                    billingResult.getResponseCode(),
                                                    TPlatformUtils.EPayType.EPayType_GooglePlay.ordinal(),
                                                    mLastTradeNo, purchaseToken, orderId);
                }
            }
        };
        mBillingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Queries past in-app purchases and forwards all their raw JSON strings to native code in a
     * single message.
     */
    public void syncGoogleHistroyPayedCommodities()
    {
        PurchaseHistoryResponseListener listener = new PurchaseHistoryResponseListener ()
        {
            @Override
            public void onPurchaseHistoryResponse(@NonNull BillingResult billingResult, @Nullable List<PurchaseHistoryRecord> purchasesHistroy)
            {
                // A failed query or a null list sends nothing, so native code gets no reply at
                // all; an empty list still sends ret 0 with an empty array.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchasesHistroy == null )
                    return;

                HashMap map = new HashMap();
                map.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_GET_GOOGLE_HISTORY_COMMODITIES);
                ArrayList tempArray = new ArrayList();
                for (PurchaseHistoryRecord purchase : purchasesHistroy) {
                    String skuId = purchase.getSku();
                    String purchaseToken = purchase.getPurchaseToken();
                    long purchaseTime = purchase.getPurchaseTime();
                    String jsonStr = purchase.getOriginalJson();
                    Log.d("gpp", "onPurchaseHistoryResponse sku = " + skuId +  ", token = " + purchaseToken + ", json = " + jsonStr);

                    tempArray.add(jsonStr);
                }
                
                map.put("ret", 0);
                map.put("array", tempArray);
                // The map holds the history action id, ret 0 and the list of JSON strings, and is
                // serialized by Hashon before crossing to native code.
                TPlatformUtils.onResponseToCpp(new Hashon().fromHashMap(map));
                
            }
        };

        mBillingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, listener);
    }

    /**
     * Looks up details for the given product ids and sends one message per product found, not one
     * combined list.
     */
    public void fetchGooglePlayCommodities(JSONArray commodityIdArray)
    {
        Log.d("gpp", "fetchGooglePlayCommodities start...");
        // If getString throws JSONException, the catch below logs it and no query is made for this
        // call.
        try
        {
            List skuList = new ArrayList();
            for (int index = 0; index < commodityIdArray.length(); index ++)
            {
                skuList.add(commodityIdArray.getString(index));
            }
            
            // A fixed extra id is appended, so the query list is never empty even when
            // commodityIdArray is.
            skuList.add("xxx");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
               @Override
               public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                  // Process the result
                  Log.d("gpp", "fetchGooglePlayCommodities onSkuDetailsResponse...");
                  // Errors and a null list are dropped silently here, whereas useGooglePayMoney
                  // reports them as failures.
                  if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null )
                     return;
                  if (skuDetailsList.size() == 0) {
                      Log.d("gpp", "fetchGooglePlayCommodities onSkuDetailsResponse size = 0");
                  } else {
                    // Each SkuDetails gets its own map and one-element array, so three products
                    // produce three onResponseToCpp calls, each with ret 0.
                    for (SkuDetails skuDetails : skuDetailsList) {
                        HashMap map = new HashMap();
                        map.put("java2Cpp2LuaActionId", ACTION_JAVA_2_CPP_2_LUA_GET_GOOGLE_PAY_COMMODITIES);
                        ArrayList tempArray = new ArrayList();
                        Log.d("gpp", "fetchGooglePlayCommodities onSkuDetailsResponse sku = " + skuDetails.getOriginalJson());
                        tempArray.add(skuDetails.getOriginalJson());

                        map.put("ret", 0);
                        map.put("array", tempArray);
                        TPlatformUtils.onResponseToCpp(new Hashon().fromHashMap(map));
                    } 
                  } 
                  
               }
            });
        }
        catch (JSONException exception)
        {
            exception.printStackTrace();
        }
        

    }
    
    /**
     * Null until initGoolePlayPay first runs; replaced there whenever it is null or not ready.
     */
    public BillingClient mBillingClient = null;

    /**
     * After a disconnect isReady becomes false, so the next initGoolePlayPay builds a fresh
     * client.
     */
    public boolean isGooglePlayBillingReady()
    {
        return mBillingClient != null && mBillingClient.isReady();
    }

    public void initGoolePlayPay(GooglePayInitListener listener)
    {
        // If the client is already ready, nothing happens and the listener is not called.
        if (!isGooglePlayBillingReady()) {
            mBillingClient = BillingClient.newBuilder(mMainActivity).setListener(mPurchaseUpdateListener).enablePendingPurchases().build();
            mBillingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // Only an OK setup calls the listener; a null result or failed setup just
                    // logs, so the caller gets no callback and can only check
                    // isGooglePlayBillingReady later.
                    if (billingResult == null) {
                        Log.d("gpp", "error trace onBillingSetupFinished null");
                    } else {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // 连接成功，后续可查询商品等操作。
                            Log.d("gpp", "onBillingSetupFinished succeed");
                            if (listener != null) {
                                listener.onGooglePayInitFinished();
                            }
                        } else {
                            Log.d("gpp", "error trace onBillingSetupFinished fail, billingResult.getResponseCode() = " + billingResult.getResponseCode());
                        }

                    }
                }

                // No reconnect is attempted here; the next call that finds the client not ready
                // rebuilds it through initGoolePlayPay.
                @Override
                public void onBillingServiceDisconnected() {
                    // 连接中断
                    Log.d("gpp", "onBillingServiceDisconnected...");
                }
             });
        }
        
    }
    
    /**
     * tradeNo serves as the product id to buy; money, desc, extraInfo and the extra data are only
     * logged. The purchase outcome arrives later in mPurchaseUpdateListener.
     */
    public void useGooglePayMoney(String tradeNo, String money, String desc, String extraInfo, String extraStringData, int extraIntData)
    {
        Log.i("pay bill", "useGooglePayMoney tradeNo = " + tradeNo + ", amount = " + money +", desc = " + desc + ", extraStringData = " + extraStringData +", extraIntData = " + extraIntData);

        // A connection is started without a listener and this attempt fails at once, so the
        // purchase has to be requested again after setup completes.
        if (!isGooglePlayBillingReady()) {
            initGoolePlayPay(null);
            
            // Runs before mLastTradeNo is assigned, so this report carries the id from the
            // previous attempt, or an empty string on the first.
            TPlatformUtils.buyRespondse(TPlatformUtils.EPayResult.EPayResult_Fail.ordinal(), 0, TPlatformUtils.EPayType.EPayType_GooglePlay.ordinal(), mLastTradeNo,"","");
            Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.google_play_pay_init_fail), Toast.LENGTH_LONG).show();
            return ;
        }

        mLastTradeNo = tradeNo;

        // launchBillingFlow needs a SkuDetails object, so the requested id is queried first,
        // together with the same fixed extra id.
        List skuList = new ArrayList();
        skuList.add(tradeNo);
        skuList.add("xxx");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
           @Override
           public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
              // Process the result
              Log.d("gpp", "useGooglePayMoney onSkuDetailsResponse...");

              // Query errors and empty results both end with a failure report and a toast, so an
              // attempt that never reaches the billing flow still gets a response.
              if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null )
              {
                  TPlatformUtils.buyRespondse(TPlatformUtils.EPayResult.EPayResult_Fail.ordinal(), 
                    billingResult.getResponseCode(), 
                    TPlatformUtils.EPayType.EPayType_GooglePlay.ordinal(), 
                    mLastTradeNo,"","");

                  Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.google_play_pay_query_item_fail), Toast.LENGTH_LONG).show();
                  return ;
              }
              if (skuDetailsList.size() == 0) {
                  Log.d("gpp", "useGooglePayMoney onSkuDetailsResponse size = 0");
                  TPlatformUtils.buyRespondse(TPlatformUtils.EPayResult.EPayResult_Fail.ordinal(), 
                    billingResult.getResponseCode(), 
                    TPlatformUtils.EPayType.EPayType_GooglePlay.ordinal(), 
                    mLastTradeNo,"","");
                      Toast.makeText(mMainActivity, mMainActivity.getResources().getString(R.string.google_play_pay_cant_query_item), Toast.LENGTH_LONG).show();
              } else {
                for (SkuDetails skuDetails : skuDetailsList) {
                    Log.d("gpp", "useGooglePayMoney onSkuDetailsResponse sku = " + skuDetails.getOriginalJson());
                    String sku = skuDetails.getSku();
                    // Only the entry whose sku equals tradeNo launches the flow; if the list is
                    // non-empty but lacks the requested id, nothing is reported.
                    if (tradeNo.equals(sku)) {
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                            .setSkuDetails(skuDetails)
                            .build();
                        Log.d("gpp", "useGooglePayMoney onSkuDetailsResponse will buy " + sku);
                        // The returned BillingResult is not checked; the outcome comes back
                        // through mPurchaseUpdateListener.
                        mBillingClient.launchBillingFlow(mMainActivity, flowParams);
                    }


                } 
              } 
              
           }
        }); 
    }

}
