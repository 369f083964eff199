/*
 * Parses the purchase JSON once in the constructor and keeps the raw text and signature unchanged
 * for callers such as getReceiptData. A missing productId or purchaseToken does not throw, but
 * text that is not a JSON object throws JSONException.
 */
package com.example.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store describes it: its JSON, read for the product id and token, and its
 * signature.
 */
public class Purchase {
    final String mItemType;
    final String mOriginalJson;
    final String mSignature;
    final String mSku;
    final String mToken;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = json.optString("productId");
        mToken = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mSku;
    }
}
