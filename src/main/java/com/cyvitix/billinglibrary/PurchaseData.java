/*
 * Immutable SKU id and type pair that GetAvailableProducts sorts into detail queries.
 */
package com.cyvitix.billinglibrary;

public class PurchaseData {

    public final String SkuName;
    public final String SkuType;
    public PurchaseData(final String name, final String skuType) {
        SkuName = name;
        SkuType = skuType;
    }
}
