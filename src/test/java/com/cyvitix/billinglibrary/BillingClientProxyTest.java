/*
 * Robolectric tests that drive BillingClientProxy against an in-process PlayStore and record every
 * callback as one string in calls, in arrival order. The helpers build on each other: start
 * installs the store and initializes the proxy, connect also loads both products, and buy also
 * purchases one and parses the resulting JSON. Each step calls waitFor with the total number of
 * entries expected so far. Tests then assert the exact call list, prices, micros or log messages,
 * so one extra or missing callback fails them.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import playstore.PlayStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingClientProxyTest {

    /**
     * A synchronized list, so callback threads can add entries while waitFor reads the size on the
     * test thread.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final BillingClientProxy proxy = new BillingClientProxy();
    /**
     * One in-app and one subscription entry, so a single GetAvailableProducts call has to cover
     * both product types.
     */
    private final PurchaseData[] products = { new PurchaseData("gems", "inapp"), new PurchaseData("vip", "subs") };

    /**
     * Purchase updates are stored as raw JSON, not prefixed like the other events, so buy can
     * parse them back with JSONObject.
     */
    private final IBillingCallback callback = new IBillingCallback() {
        public void OnServicesInitialized(int resultCode) { calls.add("init " + resultCode); }
        public void OnSkuDetailsResponse(int resultCode) { calls.add("details " + resultCode); }
        public void OnPurchaseUpdate(String json) { calls.add(json); }
        public void OnPurchaseConsume(String purchaseToken) { calls.add("consumed " + purchaseToken); }
    };

    /**
     * Overriding paid() makes buys succeed; a plain PlayStore refuses every buy, and no purchase
     * update reaches the callback.
     */
    private final PlayStore paidStore = new PlayStore() {
        @Override
        protected boolean paid() {
            return true;
        }
    };

    // Idles the main looper until the calls reach count, for two seconds at most.
    private void waitFor(int count) throws Exception {
        for (int i = 0; i < 100 && calls.size() < count; i++)
        {
            // Running the posted main-looper tasks delivers queued callbacks, and the sleep gives
            // other threads time. If count is never reached, the loop ends silently after 100
            // rounds and the following assertion shows the mismatch.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void start(PlayStore store) throws Exception {
        // Prices are given in micros, so 990000 is $0.99 and 4990000 is $4.99, matching what
        // readsPrices expects back.
        store.addProduct("gems", "inapp", "$0.99", 990000).addProduct("vip", "subs", "$4.99", 4990000).install(activity);
        proxy.Initialize(activity, callback);
        waitFor(1);
    }

    private void connect(PlayStore store) throws Exception {
        start(store);
        proxy.GetAvailableProducts(products);
        waitFor(2);
    }

    private JSONObject buy(String sku) throws Exception {
        connect(paidStore);
        proxy.PurchaseProduct(sku);
        waitFor(3);
        // Entries 0 and 1 are "init 0" and "details 0", so the third entry is the purchase JSON.
        return new JSONObject(calls.get(2));
    }

    @Test
    public void connectsToTheStore() throws Exception {
        start(new PlayStore());
        assertEquals(List.of("init 0"), calls);
    }

    @Test
    public void withoutTheStoreConnectionFailsAndNothingLoads() throws Exception {
        // No store is installed, so the connection fails with code 3 and the products request
        // yields no callback at all. waitFor(2) uses its full two seconds, and prices stay null
        // and 0.
        proxy.Initialize(activity, callback);
        waitFor(1);
        proxy.GetAvailableProducts(products);
        waitFor(2);
        assertEquals(List.of("init 3"), calls);
        assertNull(proxy.GetProductPrice("gems"));
        assertEquals(0, proxy.GetGetProductPriceAmountMicros("gems"));
    }

    @Test
    public void loadsInAppAndSubscriptionsWithOneResponse() throws Exception {
        start(new PlayStore());
        // No waitFor before the assertion, so the empty request's "details 0" must already be
        // recorded when the call returns.
        proxy.GetAvailableProducts(new PurchaseData[0]);
        assertEquals(List.of("init 0", "details 0"), calls);
        proxy.GetAvailableProducts(products);
        // Only three entries should ever arrive, so waitFor(4) runs to its timeout on purpose. The
        // assertion then shows that in-app and subscription products come back as one combined
        // response.
        waitFor(4);
        assertEquals(List.of("init 0", "details 0", "details 0"), calls);
        assertEquals("$4.99", proxy.GetProductPrice("vip"));
        assertEquals(990000, proxy.GetGetProductPriceAmountMicros("gems"));
    }

    @Test
    public void readsPrices() throws Exception {
        connect(new PlayStore());
        assertEquals("$0.99", proxy.GetProductPrice("gems"));
        assertEquals(4990000, proxy.GetGetProductPriceAmountMicros("vip"));
    }

    @Test
    public void missingProductHasNoPriceAndIsNotBought() throws Exception {
        connect(paidStore);
        assertNull(proxy.GetProductPrice("missing"));
        assertEquals(0, proxy.GetGetProductPriceAmountMicros("missing"));
        proxy.PurchaseProduct("missing");
        waitFor(3);
        assertEquals(List.of("init 0", "details 0"), calls);
        // The message checked is the third entry logged under the Billing tag.
        assertEquals("Missing product with id missing", ShadowLog.getLogsForTag("Billing").get(2).msg);
    }

    @Test
    public void buysWhenPaid() throws Exception {
        assertEquals("gems", buy("gems").getString("productId"));
    }

    @Test
    public void unpaidBuyBuysNothing() throws Exception {
        connect(new PlayStore());
        proxy.PurchaseProduct("gems");
        waitFor(3);
        assertEquals(List.of("init 0", "details 0"), calls);
    }

    @Test
    public void restoresOwnedPurchases() throws Exception {
        // After buying both products, entries 2 and 3 hold their JSON. QueryPurchases must report
        // the same two again as entries 4 and 5, which are compared as sets because their order
        // may differ.
        buy("gems");
        proxy.PurchaseProduct("vip");
        waitFor(4);
        proxy.QueryPurchases();
        waitFor(6);
        assertEquals(Set.copyOf(calls.subList(2, 4)), Set.copyOf(calls.subList(4, 6)));
    }

    @Test
    public void consumesOwnedPurchaseOnly() throws Exception {
        String token = buy("gems").getString("purchaseToken");
        // A token that was never issued produces no callback, so only the real token's "consumed"
        // line appears. The QueryPurchases that follows adds nothing, because the consumed
        // purchase is no longer owned.
        proxy.ConsumePurchase("not owned");
        proxy.ConsumePurchase(token);
        waitFor(5);
        proxy.QueryPurchases();
        waitFor(5);
        assertEquals(List.of("consumed " + token), calls.subList(3, calls.size()));
    }
}
