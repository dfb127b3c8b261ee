/*
 * Holds the answer to an inventory query in two maps keyed by SKU, one for item details and one
 * for owned purchases. The package-private add and erase methods fill it, and callers then look up
 * details or take a copied list of purchases.
 */
package com.obviren.erc0127.purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The store's answer to an inventory query: the items' details and the purchases owned.
 */
public class Inventory {
    Map<String, SKUDetails> mSkuMap = new HashMap<>();
    Map<String, Purchase> mPurchaseMap = new HashMap<>();

    public SKUDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchaseMap.values());
    }

    void addSkuDetails(SKUDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        // A second purchase with the same SKU replaces the first, so at most one purchase is kept
        // per SKU.
        mPurchaseMap.put(p.getSku(), p);
    }

    void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }
}
