/*
 * Wraps the Play Billing client for a caller that gets every result through an IBillingCallback.
 * Initialize builds the client and starts the connection, and the setup listener sets
 * billingClientReady; every public call except QueryPurchases checks that flag.
 * GetAvailableProducts sends up to two detail queries whose answers fill skuDetailsMap. A pending
 * counter fires OnSkuDetailsResponse once all of them have returned. The price lookups and
 * PurchaseProduct then read that map, purchases from the buy flow or from QueryPurchases go to the
 * callback as JSON, and ConsumePurchase reports the consumed token.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClientProxy {

    private IBillingCallback currentBillingCallback;
    private Activity currentActivity;
    private BillingClient billingClient;
    private boolean billingClientReady = false;
    /**
     * Number of detail queries still awaited. It is reset and counted up under the object lock in
     * GetAvailableProducts and counted down under the same lock in the listener. It is clamped at
     * zero, so an extra answer cannot make it negative.
     */
    private int skuDetailRequestPendingCount = 0;
    /**
     * Keyed by SKU id; entries are added or overwritten but never removed, so details from earlier
     * queries stay available.
     */
    private final Map<String, SkuDetails> skuDetailsMap = new HashMap<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener = (billingResult, purchases) -> {

        if (purchases == null)
        {
            return;
        }

        // Only an OK result forwards purchases; any other code is dropped without telling the
        // callback.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for (Purchase purchase : purchases)
            {
                ValidatePurchase(purchase);
            }
        }
    };
    /**
     * Handles the results of QueryPurchases the same way, so owned purchases reach the callback
     * through the same OnPurchaseUpdate path as new ones.
     */
    private final PurchasesResponseListener purchasesResponseListener = (billingResult, purchases) -> {

        if (purchases == null)
        {
            return;
        }
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            for (Purchase purchase : purchases)
            {
                ValidatePurchase(purchase);
            }
        }
    };
    private final ConsumeResponseListener consumeResponseListener = (billingResult, purchaseToken) -> {
        // A failed consume is not reported; the callback only hears of tokens consumed
        // successfully.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            if (currentBillingCallback != null)
            {
                currentBillingCallback.OnPurchaseConsume(purchaseToken);
            }
        }
    };
    // Establish a connection to Google Play.
    private final BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
            final int billingResultCode = billingResult.getResponseCode();
            // Any code other than OK leaves the proxy not ready, so the guarded methods return
            // early or give null or 0; the raw code is still passed on.
            billingClientReady = billingResultCode == BillingClient.BillingResponseCode.OK;
            if (currentBillingCallback != null)
            {
                currentBillingCallback.OnServicesInitialized(billingResultCode);
            }
        }
        @Override
        public void onBillingServiceDisconnected() {
            // The guarded methods do nothing from here until a later setup finishes with OK.
            billingClientReady = false;
        }
    };
    // Answers come on the library's worker threads: one at a time, after GetAvailableProducts has counted its queries.
    private final SkuDetailsResponseListener skuDetailsResponseListener = (billingResult, skuDetailsList) -> {
        // Inside a lambda, this is the enclosing proxy, so this block shares the lock held by
        // GetAvailableProducts and cannot run while that method is still counting.
        synchronized (this)
        {

            final int billingResultCode = billingResult.getResponseCode();

            if (billingResultCode == BillingClient.BillingResponseCode.OK && skuDetailsList != null)
            {
                for (SkuDetails skuDetails : skuDetailsList)
                {
                    skuDetailsMap.put(skuDetails.getSku(), skuDetails);
                }
            }

            skuDetailRequestPendingCount = Math.max(0, skuDetailRequestPendingCount-1);
            // Only the code of the last answer is reported: if the INAPP query fails and SUBS
            // returns OK last, the callback gets OK although the map lacks the INAPP items.
            if (skuDetailRequestPendingCount == 0)
            {
                if (currentBillingCallback != null)
                {
                    currentBillingCallback.OnSkuDetailsResponse(billingResultCode);
                }
            }
        }
    };

    public void Initialize(Activity activity, IBillingCallback billingCallback) {
        currentBillingCallback = billingCallback;
        currentActivity = activity;

        // The purchasesUpdatedListener registered here receives the results of every
        // launchBillingFlow call.
        billingClient = BillingClient.newBuilder(activity).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
        // Connecting is asynchronous; billingClientReady stays false until the listener runs, so
        // calls made right after Initialize return early.
        billingClient.startConnection(billingClientStateListener);
    }

    public synchronized void GetAvailableProducts(PurchaseData[] products) {
        if (!billingClientReady)
        {
            return;
        }

        // Reset before any query is sent, so the listener's countdown starts from this call's
        // count.
        skuDetailRequestPendingCount = 0;

        List<String> skus = new ArrayList<>();
        List<String> subs = new ArrayList<>();

        // Query for SKU details

        for (int i = 0; i < products.length; i++)
        {
            final PurchaseData product = products[i];
            // Any type other than INAPP is queried as a subscription.
            if (product.SkuType.equals(BillingClient.SkuType.INAPP))
            {
                skus.add(product.SkuName);
            }
            else
            {
                subs.add(product.SkuName);
            }
        }
        if (skus.size() > 0)
        {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skus).setType(BillingClient.SkuType.INAPP);
            // Counting before sending means no answer can bring the count to zero while the second
            // query is still to be sent.
            ++skuDetailRequestPendingCount;
            billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
        }
        if (subs.size() > 0)
        {
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(subs).setType(BillingClient.SkuType.SUBS);
            ++skuDetailRequestPendingCount;
            billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
        }

        // Example: an empty products array sends no query, so OK is reported at once.
        if (skuDetailRequestPendingCount == 0)
        {
            if (currentBillingCallback != null)
            {
                currentBillingCallback.OnSkuDetailsResponse(BillingClient.BillingResponseCode.OK);
            }
        }

    }

    /**
     * Not gated by billingClientReady, but it needs Initialize to have run, since billingClient is
     * null before that.
     */
    public void QueryPurchases() {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchasesResponseListener);
        billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, purchasesResponseListener);
    }

    /**
     * Returns the formatted price from cached details, or null when not ready or when
     * GetAvailableProducts has not loaded the SKU.
     */
    public String GetProductPrice(String skuName) {
        if (!billingClientReady)
        {
            return null;
        }
        SkuDetails skuDetail = skuDetailsMap.get(skuName);
        if (skuDetail == null)
        {
            Log.e("Billing", "Missing product with id " + skuName);
        }
        else
        {
            return skuDetail.getPrice();
        }
        return null;
    }

    /**
     * Returns the price in micros, e.g. 1990000 for 1.99; 0 means not ready or an unknown SKU.
     */
    public long GetGetProductPriceAmountMicros(String skuName) {
        if (!billingClientReady)
        {
            return 0;
        }
        SkuDetails skuDetail = skuDetailsMap.get(skuName);
        if (skuDetail == null)
        {
            Log.e("Billing", "Missing product with id " + skuName);
        }
        else
        {
            return skuDetail.getPriceAmountMicros();
        }
        return 0;
    }

    /**
     * The SKU's details must already be in the map; the outcome arrives through
     * purchasesUpdatedListener, not as a return value.
     */
    public void PurchaseProduct(String skuName) {
        if (!billingClientReady)
        {
            return;
        }
        SkuDetails skuDetail = skuDetailsMap.get(skuName);
        if (skuDetail == null)
        {
            Log.e("Billing", "Missing product with id " + skuName);
            return;
        }
        else
        {
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
            billingClient.launchBillingFlow(currentActivity, billingFlowParams);
        }
    }

    public void ConsumePurchase(String purchaseToken) {
        if (!billingClientReady)
        {
            return;
        }

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchaseToken)
                        .build();
        // The outcome arrives through consumeResponseListener.
        billingClient.consumeAsync(consumeParams, consumeResponseListener);
    }

    // Hands the purchase JSON to the callback.
    private void ValidatePurchase(Purchase purchase)
    {
        if (currentBillingCallback != null)
        {
            currentBillingCallback.OnPurchaseUpdate(purchase.getOriginalJson());
        }
    }
}
