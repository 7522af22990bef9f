/*
 * Wraps a Play Billing client for one-time in-app products. initialize connects the client,
 * queryPurchaseAsync lists purchases, querySkuAsync fetches product details through either the
 * ProductDetails API or the older SkuDetails API, a launch method opens the purchase screen, and
 * handlePurchase consumes a bought item. Results come back through caller-supplied listeners; the
 * only exception is the launch methods' immediate response code. Each launch method stores its
 * listener in a shared field, and the client later reports the purchase outcome through
 * onPurchasesUpdated, which forwards it to whichever listener was stored last. The query, launch
 * and consume methods all use billingClient, so initialize must have completed before any of them
 * is called.
 */
package com.alteza.en_app.billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class BillingImpl implements PurchasesUpdatedListener {

    /**
     * Null until initialize runs, and set back to null when the service disconnects.
     */
    private BillingClient billingClient;
    /**
     * Set by each launch call and read by onPurchasesUpdated; a second launch replaces the
     * listener stored by the first.
     */
    OnPurchaseFinishedListener onPurchaseFinishedListener;

    public interface OnBillingSetupFinishedListener {
        /**
         * Called to notify that setup is done.
         *
         * @param result The result of the setup process.
         */
        void onBillingSetupFinished(@NonNull BillingResult result);
    }

    /**
     * Builds the client with pending purchases enabled and this object as the purchase listener,
     * then starts the connection. Setup completes asynchronously, so the caller must wait for
     * listener before making any query. listener may be null.
     */
    public void initialize(Context context, final OnBillingSetupFinishedListener listener) {
        billingClient = BillingClient.newBuilder(context)
                                     .enablePendingPurchases()
                                     .setListener(this)
                                     .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                // Runs for any setup result, success or failure; callers must check the response
                // code inside result.
                logDebug("Billing service connected.");
                if (listener != null) {
                    listener.onBillingSetupFinished(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                logDebug("Billing service disconnected.");
                // Clearing the reference means initialize must be called again before further
                // billing calls; no reconnect is attempted here.
                billingClient = null;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        if (this.onPurchaseFinishedListener != null) {
            this.onPurchaseFinishedListener.onPurchaseFinished(billingResult, purchases);
        }
    }

    // Debug tag, for logging
    boolean mDebugLog = true;
    String mDebugTag = "MyBillingImpl";

    boolean mAsyncInProgress = false;
    String mAsyncOperation = "";

    /**
     * Debug output is gated by mDebugLog, while logError and logWarn always write.
     */
    void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(mDebugTag, msg);
        }
    }

    void logError(String msg) {
        Log.e(mDebugTag, "In-app billing error: " + msg);
    }

    void logWarn(String msg) {
        Log.w(mDebugTag, "In-app billing warning: " + msg);
    }

    /**
     * Only purchases of the INAPP product type are requested, so no subscriptions appear in the
     * result handed to purchasesResponseListener.
     */
    public void queryPurchaseAsync(PurchasesResponseListener purchasesResponseListener) {
        // 応答結果を取得するためにqueryPurchasesAsyncを呼び出す
        // 支払い方法はproductTypeでinappを指定する
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                                             .setProductType(BillingClient.ProductType.INAPP)
                                                             .build(), purchasesResponseListener);
    }

    /**
     * Callback for querySkuAsync. When hasProductDetail is true, productDetails is set and
     * skuDetails is null; when it is false, the reverse holds. flgAutoPur and purchase are not
     * examined here, only carried unchanged from the query call to this callback so the caller
     * keeps its context.
     */
    public interface QueryInventoryFinishedListener {
        /**
         * ProductIdが含まれる購入商品一覧を取得し、呼び出し元へ返す。
         */
        void queryInventoryFinished(@NonNull BillingResult result, boolean hasProductDetail, @Nullable ProductDetails productDetails, @Nullable SkuDetails skuDetails, boolean flgAutoPur, Purchase purchase);
    }

    /**
     * Chooses the API from the isFeatureSupported result: a null or non-OK result takes the
     * SkuDetails path, and any other result takes the ProductDetails path. Only the first entry
     * counts on both paths. The ProductDetails query asks for skuList.get(0) alone, and each
     * callback hands back element 0 of its list.
     */
    public void querySkuAsync(List<String> skuList, Activity act, final QueryInventoryFinishedListener listener, final boolean flgAutoPur, final Purchase purchase) {
        // PlayStore購入結果を取得するには queryProductDetailsAsyncか、querySkuDetailsAsync
        // が必要となる。判別する為、事前にPlayStoreの対応状況を取得する（Result :0 ならAvilable)
        BillingResult sres = billingClient.isFeatureSupported("fff");
        if (sres == null || sres.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            // Old Version
            SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
            builder.setSkusList(skuList)
                   .setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(builder.build(), (result, skuDetailsList) -> {
                SkuDetails item = skuDetailsList.get(0);
                listener.queryInventoryFinished(result, false, null, item, flgAutoPur, purchase);
            });
            return;
        }

        // Init products list
        String productId = skuList.get(0);
        // One INAPP product, wrapped in a one-element immutable list as the params builder
        // requires.
        ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                                                                                                         .setProductId(productId)
                                                                                                                         .setProductType(BillingClient.ProductType.INAPP)
                                                                                                                         .build());
        QueryProductDetailsParams queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                                                                                       .setProductList(productList)
                                                                                       .build();
        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (result, list) -> {
            ProductDetails productDetail1 = list.get(0);

            ProductDetails.OneTimePurchaseOfferDetails pricingFlowDetails = productDetail1.getOneTimePurchaseOfferDetails();

            // The result is handed over without its response code being checked.
            listener.queryInventoryFinished(result, true, productDetail1, null, flgAutoPur, purchase);
        });
    }

    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, @Nullable List<Purchase> purchases);
    }

    public int launchPurchaseFlow(
            ProductDetails productDetail,

            @NonNull Activity act, final OnPurchaseFinishedListener listener, String mPapyObfuscatedKey, String mPapyObfuscatedAccountId) {

        // Stored before launching, because the client reports the outcome through
        // onPurchasesUpdated once the flow ends.
        onPurchaseFinishedListener = listener;

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = ImmutableList.of(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetail)
                        .build()
        );

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                                 .setObfuscatedProfileId(mPapyObfuscatedKey)   //PAPY IDを暗号化して渡す
                                 .setObfuscatedAccountId(mPapyObfuscatedAccountId)   //PAPY IDを暗号化して渡す
                                 .setProductDetailsParamsList(productDetailsParamsList)
                                 .build();

        BillingResult res = this.billingClient.launchBillingFlow(act, billingFlowParams);
        return res.getResponseCode();
    }

    /**
     * Same flow as launchPurchaseFlow, but built from a SkuDetails object, for products fetched
     * through the older query path in querySkuAsync.
     */
    public int launchPurchaseFlowOld(
            SkuDetails skuDetails,

            @NonNull Activity act, final OnPurchaseFinishedListener listener, String mPapyObfuscatedKey, String mPapyObfuscatedAccountId) {

        onPurchaseFinishedListener = listener;

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                                 .setObfuscatedProfileId(mPapyObfuscatedKey)   //PAPY IDを暗号化して渡す
                                 .setObfuscatedAccountId(mPapyObfuscatedAccountId)   //PAPY IDを暗号化して渡す
                                 .setSkuDetails(skuDetails)
                                 .build();

        BillingResult res = this.billingClient.launchBillingFlow(act, billingFlowParams);
        return res.getResponseCode();

    }

    /**
     * Consumption needs only the purchase token; the outcome arrives in listener together with
     * that token.
     */
    void handlePurchase(Purchase purchase, final ConsumeResponseListener listener) {
        // Consume purchase (that is, allow the user to purchase the same product again in
        // the future)
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                                                   .setPurchaseToken(purchase.getPurchaseToken())
                                                   .build();
        billingClient.consumeAsync(consumeParams, listener);
    }
}
