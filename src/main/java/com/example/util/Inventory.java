/*
 * Keeps purchases keyed by product id in insertion order, so a second purchase with the same id
 * replaces the first but keeps its position. getAllOwnedSkus filters that order by item type.
 */
package com.example.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases owned when IabHelper.queryInventoryAsync asked the store.
 */
public class Inventory {
    private final Map<String, Purchase> mPurchases = new LinkedHashMap<String, Purchase>();

    void addPurchase(Purchase purchase) {
        mPurchases.put(purchase.mSku, purchase);
    }

    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (Purchase purchase : mPurchases.values()) {
            if (purchase.mItemType.equals(itemType)) {
                skus.add(purchase.mSku);
            }
        }
        return skus;
    }

    public Purchase getPurchase(String sku) {
        return mPurchases.get(sku);
    }
}
