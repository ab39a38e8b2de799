/*
 * Walks through the game's side of the proxy against an unpaid PlayStore and prints each call and
 * each callback answer. It initializes, requests two stocked products plus one the store lacks,
 * prints every price, micros value and Billing log line, then sends purchase, query and consume
 * together. Callbacks print and count themselves through answer, and waitFor idles the main looper
 * until the count reaches each step's target.
 */
package com.cyvitix.billinglibrary;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import playstore.PlayStore;

import static org.robolectric.Shadows.shadowOf;

// The game's part, run by `mvn -q test -Dtest=BillingExample`; its name keeps it out of `mvn test`.
@RunWith(RobolectricTestRunner.class)
public class BillingExample {

    /**
     * A running total of callbacks from every kind; each waitFor target is a cumulative count, not
     * a per-step one.
     */
    private int answers = 0;

    private synchronized void answer(String line) {
        answers++;
        System.out.println("  " + line);
    }

    private void waitFor(int count) throws InterruptedException {
        for (int i = 0; i < 100 && answers < count; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new PlayStore().addProduct("coins", "inapp", "$1.99", 1990000).addProduct("premium", "subs", "$2.99", 2990000).install(activity);
        BillingClientProxy proxy = new BillingClientProxy();

        System.out.println("Initialize");
        proxy.Initialize(activity, new IBillingCallback() {
            public void OnServicesInitialized(int resultCode) { answer("OnServicesInitialized(" + resultCode + ")"); }
            public void OnSkuDetailsResponse(int resultCode) { answer("OnSkuDetailsResponse(" + resultCode + ")"); }
            public void OnPurchaseUpdate(String json) { answer("OnPurchaseUpdate(" + json + ")"); }
            public void OnPurchaseConsume(String purchaseToken) { answer("OnPurchaseConsume(" + purchaseToken + ")"); }
        });
        waitFor(1);
        System.out.println("GetAvailableProducts coins, premium, missing");
        // The store has no "missing" product, so its price prints as null and its micros as 0.
        proxy.GetAvailableProducts(new PurchaseData[] { new PurchaseData("coins", "inapp"), new PurchaseData("premium", "subs"), new PurchaseData("missing", "inapp") });
        waitFor(2);
        for (String sku : new String[] { "coins", "premium", "missing" })
        {
            System.out.println("GetProductPrice(" + sku + ") = " + proxy.GetProductPrice(sku));
            System.out.println("GetGetProductPriceAmountMicros(" + sku + ") = " + proxy.GetGetProductPriceAmountMicros(sku));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Billing"))
        {
            System.out.println("log " + item.tag + ": " + item.msg);
        }
        System.out.println("PurchaseProduct(coins), QueryPurchases, ConsumePurchase(some-token)");
        // The store is unpaid and "some-token" was never issued, so going by the tests none of
        // these three calls answers. waitFor(3) then spends its full two seconds before Done is
        // printed.
        proxy.PurchaseProduct("coins");
        proxy.QueryPurchases();
        proxy.ConsumePurchase("some-token");
        waitFor(3);
        System.out.println("Done");
    }
}
