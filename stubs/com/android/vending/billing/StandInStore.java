// Stand-in for the Play Store's billing service (the store is not rebuilt). It answers unpaid: no
// purchase is owned until pay() -- a test's or the example's own call, in place of the buyer on the
// store's screen -- records one. Products and prices come from addProduct, as from the store's
// console; an unknown product is refused with response 4.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class StandInStore extends IInAppBillingService.Stub
{
    static final int RESULT_OK = 0;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_ITEM_UNAVAILABLE = 4;
    static final int RESULT_ITEM_ALREADY_OWNED = 7;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new HashMap<String, JSONObject>();
    /** Owned purchases by product id: {purchase data, signature, purchase token}. */
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();

    public StandInStore(Context context)
    {
        mContext = context;
    }

    /** The store console's part: a product of type "inapp" or "subs" and its price. */
    public void addProduct(String sku, String type, String price, long priceAmountMicros, String currencyCode) throws JSONException
    {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", type).put("price", price)
                .put("price_amount_micros", priceAmountMicros).put("price_currency_code", currencyCode));
    }

    /** The buyer pays for sku: records the purchase and gives the result intent of the store's screen. */
    public Intent pay(String packageName, String sku) throws JSONException
    {
        if (!mProducts.containsKey(sku))
        {
            throw new IllegalArgumentException("unknown product " + sku);
        }
        String token = UUID.randomUUID().toString();
        String data = new JSONObject().put("orderId", "GPA." + UUID.randomUUID()).put("packageName", packageName)
                .put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("purchaseToken", token).toString();
        // The signature is only a Base64 SHA-256 digest of the data, while the real store signs
        // with its RSA key, so a check against the app's public key would fail.
        String signature = sign(data);
        mOwned.put(sku, new String[] {data, signature, token});
        return new Intent().putExtra("RESPONSE_CODE", RESULT_OK).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    private static String sign(String data)
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    private String typeOf(String sku)
    {
        JSONObject product = mProducts.get(sku);
        return product == null ? null : product.optString("type");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type)
    {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
    {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
        {
            if (type.equals(typeOf(sku)))
            {
                details.add(mProducts.get(sku).toString());
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
    {
        Bundle bundle = new Bundle();
        if (!type.equals(typeOf(sku)))
        {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        }
        else if (mOwned.containsKey(sku))
        {
            bundle.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        }
        else
        {
            // This PendingIntent opens no store screen; the result comes only from a caller's own
            // pay() call.
            Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
    {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> owned : mOwned.entrySet())
        {
            if (type.equals(typeOf(owned.getKey())))
            {
                skus.add(owned.getKey());
                data.add(owned.getValue()[0]);
                signatures.add(owned.getValue()[1]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken)
    {
        for (Iterator<Map.Entry<String, String[]>> it = mOwned.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry<String, String[]> owned = it.next();
            if ("inapp".equals(typeOf(owned.getKey())) && owned.getValue()[2].equals(purchaseToken))
            {
                it.remove();
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }
}
