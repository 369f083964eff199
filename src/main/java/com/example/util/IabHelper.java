/*
 * Wraps the bound billing service so that callers never handle its Bundles. startSetup binds the
 * service and records whether subscriptions are supported, and every later call goes through
 * mService, so setup must have reported success first. A purchase spans two calls:
 * launchPurchaseFlow stores the request code, item type and listener, and handleActivityResult
 * reads them back to build the Purchase. queryInventoryAsync and consumeAsync each run on a new
 * thread and post their listener call to the main looper, while the other public methods block the
 * calling thread on the service. Product details loaded by CreateSkuValueList stay cached in
 * mSkuDetails for the price readers.
 */
package com.example.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play in-app billing, version 3, through the Play Store's IInAppBillingService.
 * startSetup binds the service; the purchase flows start the store's screen, whose result comes
 * back through handleActivityResult; the *Async methods work off the calling thread and answer on
 * the main looper.
 */
public class IabHelper {
    /**
     * Store response codes, of which 0 is the only success; IabResult.isSuccess compares against
     * it.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes.
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative, so they stay apart from the store's own non-negative response codes and still
     * count as failures in IabResult.
     */
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Passed as the first argument of every service call and of both isBillingSupported checks.
     */
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    // The billing service's bundle and intent keys.
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String DETAILS_LIST = "DETAILS_LIST";
    static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    static final String BUY_INTENT = "BUY_INTENT";
    static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    /**
     * Bound to the main looper rather than the caller's, so async results reach listeners on the
     * UI thread even when the helper is used from another thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Set once during setup; it decides whether queryInventoryAsync and CreateSkuValueList also
     * ask about subscriptions.
     */
    private boolean mSubscriptionsSupported;

    /**
     * The state of the one purchase in progress, written by launchPurchaseFlow; a second launch
     * overwrites it, so only the last flow's result is matched.
     */
    private int mRequestCode;
    private String mPurchasingItemType;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Replaced as a whole by getRestoreData; because it starts empty, getReceiptData returns null
     * until that has run.
     */
    private List<Purchase> mRestoreData = new ArrayList<Purchase>();
    /**
     * Keyed by productId; entries pile up across CreateSkuValueList calls, and a later entry for
     * the same id replaces the earlier one.
     */
    private final Map<String, JSONObject> mSkuDetails = new HashMap<String, JSONObject>();

    /**
     * base64PublicKey is the app's licence key. Purchases and signatures go to the game as they
     * are, and their signatures are not checked here.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Runs on the main thread once the bind completes, so the setup listener is always
                // answered there on this path.
                mService = IInAppBillingService.Stub.asInterface(binder);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: any non-OK code ends setup with that code as the
                    // result.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                    // Lack of subscription support does not fail setup; it only leaves the flag
                    // false.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because current Android refuses to bind a service from an
        // implicit intent.
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false no connection callback will ever arrive, so the listener
        // is answered here, and the connection is cleared so that dispose won't unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        // Unbinds only when a bind succeeded. Clearing mPurchaseListener makes a late store result
        // fall through handleActivityResult as unhandled.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public boolean subscriptionsSupported() {
        return mSubscriptionsSupported;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, OnIabPurchaseFinishedListener listener) {
        logDebug("Constructing buy intent for " + sku + ", item type: " + itemType);
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, "");
            // Bundle.getInt gives 0 for a missing key, which is the OK code.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // Stored before the store screen starts, because its result only comes back later
            // through the activity's onActivityResult and then handleActivityResult.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            // The result arrives under requestCode in act's onActivityResult, and the caller must
            // pass it on to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // At this point the request code and listener have already been stored; a
            // RemoteException from getBuyIntent leaves them unchanged.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Hands the store screen's result to the purchase listener. False for a request code that the
     * last purchase flow did not use.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false lets the caller treat the result as someone else's, and this also
        // happens after dispose.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        IabResult result;
        Purchase purchase = null;
        // A missing intent or extra reads as OK; for example, resultCode RESULT_OK with
        // RESPONSE_CODE 7 in data yields "Problem purchasing item. (response: 7)".
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        // Checked first, so a cancel is reported as the user's whatever the response code says.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else {
            try {
                // The item type comes from the launch, because it is not read from the returned
                // data.
                purchase = new Purchase(mPurchasingItemType, data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
                result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            } catch (JSONException | NullPointerException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result.getMessage());
        mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Adds the owned purchases of itemType to owned; returns the store's response code. */
    private int queryPurchases(String packageName, String itemType, List<Purchase> owned) throws RemoteException, JSONException {
        Bundle ownedItems = mService.getPurchases(API_VERSION, packageName, itemType, null);
        int response = ownedItems.getInt(RESPONSE_CODE);
        // A non-OK code returns before owned is touched.
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        List<String> purchaseData = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
        List<String> signatures = ownedItems.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
        // Purchase data and signatures are paired by index, so both lists must have the same
        // length. A JSONException leaves the purchases added so far in owned.
        for (int i = 0; i < purchaseData.size(); i++) {
            owned.add(new Purchase(itemType, purchaseData.get(i), signatures.get(i)));
        }
        return response;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                List<Purchase> owned = new ArrayList<Purchase>();
                int response;
                try {
                    // Both queries append to the same list. Subscriptions are asked only after an
                    // OK in-app answer, and the final response is the last query's code.
                    response = queryPurchases(packageName, ITEM_TYPE_INAPP, owned);
                    if (response == BILLING_RESPONSE_RESULT_OK && mSubscriptionsSupported) {
                        response = queryPurchases(packageName, ITEM_TYPE_SUBS, owned);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory refresh.");
                // A failed query gives a null inventory, which also drops any purchases parsed
                // before a JSON error.
                final Inventory inventory = result.isSuccess() ? new Inventory() : null;
                if (inventory != null) {
                    for (Purchase purchase : owned) {
                        inventory.addPurchase(purchase);
                    }
                }
                // The listener always runs on the main thread, whichever thread finished the
                // query.
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }, "queryInventory").start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                int response;
                try {
                    response = mService.consumePurchase(API_VERSION, packageName, purchase.mToken);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // The message carries the product id, for example "Consume gem_pack. (response:
                // 0)".
                final IabResult result = new IabResult(response, "Consume " + purchase.mSku + ".");
                mMainHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }, "consume").start();
    }

    /**
     * Blocks on the service. The store's response code is ignored, so a non-OK answer yields an
     * empty list; a JSON error is logged and returns whatever was parsed before it.
     */
    private List<Purchase> ownedInAppPurchases(String packageName) throws RemoteException {
        List<Purchase> owned = new ArrayList<Purchase>();
        try {
            queryPurchases(packageName, ITEM_TYPE_INAPP, owned);
        } catch (JSONException e) {
            Log.e(TAG, "Bad purchase data: " + e);
        }
        return owned;
    }

    /** Loads the owned in-app purchases for getReceiptData. */
    public void getRestoreData(String packageName) {
        try {
            mRestoreData = ownedInAppPurchases(packageName);
        } catch (RemoteException e) {
            Log.e(TAG, "getRestoreData: " + e);
            // A remote failure still resets the data, so getReceiptData then returns null.
            mRestoreData = new ArrayList<Purchase>();
        }
    }

    /** {purchase JSON, signature} of the first purchase that getRestoreData loaded, or null. */
    public String[] getReceiptData(String packageName) {
        if (mRestoreData.isEmpty()) {
            return null;
        }
        // Only the first loaded purchase is returned, in the store's order.
        Purchase purchase = mRestoreData.get(0);
        return new String[] { purchase.mOriginalJson, purchase.mSignature };
    }

    /** The purchase token of the owned in-app product productId, or null. */
    public String getPurchaseTokens(String packageName, String productId) {
        try {
            for (Purchase purchase : ownedInAppPurchases(packageName)) {
                // The first purchase with a matching product id wins; a remote failure returns
                // null, the same as not owned.
                if (purchase.mSku.equals(productId)) {
                    return purchase.mToken;
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, "getPurchaseTokens: " + e);
        }
        return null;
    }

    public void consume(String packageName, String purchaseToken) throws RemoteException {
        int response = mService.consumePurchase(API_VERSION, packageName, purchaseToken);
        // The response code only reaches the debug log; the caller learns of failure only through
        // a RemoteException.
        logDebug("consume: " + new IabResult(response, purchaseToken).getMessage());
    }

    /** Consumes every owned in-app purchase. */
    public void consumeAll(String packageName) throws RemoteException {
        // One blocking service call per purchase. A RemoteException stops the loop, leaving the
        // remaining purchases unconsumed.
        for (Purchase purchase : ownedInAppPurchases(packageName)) {
            consume(packageName, purchase.mToken);
        }
    }

    /** Loads the store's details of skus, for the Get* readers below. */
    public void CreateSkuValueList(String[] skus, String packageName) {
        Bundle query = new Bundle();
        query.putStringArrayList(ITEM_ID_LIST, new ArrayList<String>(Arrays.asList(skus)));
        // The same query bundle is sent once per item type, in-app first.
        List<String> itemTypes = mSubscriptionsSupported ? Arrays.asList(ITEM_TYPE_INAPP, ITEM_TYPE_SUBS) : Arrays.asList(ITEM_TYPE_INAPP);
        try {
            for (String itemType : itemTypes) {
                Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, itemType, query);
                // A non-OK answer for one type is logged, and the next type is still asked.
                if (skuDetails.getInt(RESPONSE_CODE) != BILLING_RESPONSE_RESULT_OK) {
                    Log.e(TAG, "getSkuDetails: response " + skuDetails.getInt(RESPONSE_CODE));
                    continue;
                }
                for (String json : skuDetails.getStringArrayList(DETAILS_LIST)) {
                    JSONObject details = new JSONObject(json);
                    // A details object whose JSON lacks productId throws here, and like a
                    // RemoteException that ends the whole load, including any types not yet asked.
                    mSkuDetails.put(details.getString("productId"), details);
                }
            }
        } catch (RemoteException | JSONException e) {
            Log.e(TAG, "CreateSkuValueList: " + e);
        }
    }

    private String skuValue(String sku, String key) {
        JSONObject details = mSkuDetails.get(sku);
        // An unknown sku or a missing key gives an empty string. For example, a price of 0.99
        // gives "990000" from GetSkuItemValueMicro, since that field counts millionths of the
        // currency unit.
        return details == null ? "" : details.optString(key);
    }

    public String GetSkuItemValue(String sku) {
        return skuValue(sku, "price");
    }

    public String GetSkuItemValueMicro(String sku) {
        return skuValue(sku, "price_amount_micros");
    }

    public String GetPriceCurrencyCode(String sku) {
        return skuValue(sku, "price_currency_code");
    }
}
