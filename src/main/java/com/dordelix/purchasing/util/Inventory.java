/*
 * Holds one query's results in two maps keyed by SKU, filled only through the package-private
 * adders that IabHelper's query uses. A second entry for the same SKU replaces the first, and a
 * SKU never added gives null.
 */
package com.dordelix.purchasing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases by SKU.
 */
public class Inventory {

    private final Map<String, SkuDetails> _SkuDetails = new HashMap<String, SkuDetails>();

    private final Map<String, Purchase> _Purchases = new HashMap<String, Purchase>();

    void addSkuDetails(SkuDetails details) {
        this._SkuDetails.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        this._Purchases.put(purchase.getSku(), purchase);
    }

    public SkuDetails getSkuDetails(String sku) {
        return this._SkuDetails.get(sku);
    }

    public Purchase getPurchase(String sku) {
        return this._Purchases.get(sku);
    }
}
