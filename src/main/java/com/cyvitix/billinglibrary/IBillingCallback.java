/*
 * Callbacks through which BillingClientProxy reports setup, product details, purchases and
 * consumes.
 */
package com.cyvitix.billinglibrary;

public interface IBillingCallback {
    void OnServicesInitialized(int resultCode);
    void OnSkuDetailsResponse(int resultCode);
    void OnPurchaseUpdate(final String json);
    void OnPurchaseConsume(final String purchaseToken);
}
