/*
 * Checks PurchaseUtil's billing flow against a StandInStore bound as the billing service: helper
 * creation, prices, in-app and subscription purchases, consumption and unbinding. PurchaseUtil
 * reports progress through GetBillingCode and GetRequestCode, and the tests pin the values each
 * step leaves. A purchase opens the store's screen for result with CONSUMABLE_ITEM_REQUEST_CODE.
 * The test plays the buyer by having the store record the purchase and feeding back the intent it
 * returns. Work posted to the main looper runs when the looper is idled, and background work is
 * awaited with awaitMainLooper.
 */
package com.valvirio.kenja.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.valvirio.kenja.NativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilTest {

    private ActivityController<NativeActivity> controller;
    private NativeActivity activity;
    private StandInStore store;

    /** The device's part: the Play Store's billing service, with the store console's products. */
    public static StandInStore bindStore() throws Exception {
        // gem_pack is an inapp product and vip_pass a subscription, with prices in micros:
        // 120000000 is 120 JPY and 4990000 is 4.99 USD.
        StandInStore store = new StandInStore(RuntimeEnvironment.getApplication());
        store.addProduct("gem_pack", "inapp", "¥120", 120000000L, "JPY");
        store.addProduct("vip_pass", "subs", "$4.99", 4990000L, "USD");
        // Any bindService to this component is answered with the store's in-process binder, so the
        // helper calls it directly.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    private static void awaitMainLooper(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 500 × 10 ms = 5 s, idling the main looper after each sleep so results
        // posted from a background thread get delivered. On timeout it returns quietly and leaves
        // the failure to the caller's assert.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void launch() {
        // No store is bound here; tests that need one call createHelperWithStore themselves.
        controller = Robolectric.buildActivity(NativeActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (NativeActivity.getInstances() != null) {
            controller.destroy();
        }
    }

    private void createHelperWithStore() throws Exception {
        store = bindStore();
        PurchaseUtil.CreateHelper("base64-key");
        // The helper counts as created only once the bind result is delivered on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the purchase flow and gives the store's screen that it opened. */
    private Intent startPurchase(boolean subscription, String sku) {
        if (subscription) {
            PurchaseUtil.StartPurchaseSubscription(sku);
        } else {
            PurchaseUtil.StartPurchaseInApp(sku);
        }
        // Right after a start, billing code 1 and request code -1 mean no outcome has arrived yet.
        assertEquals(1, PurchaseUtil.GetBillingCode());
        assertEquals(-1, PurchaseUtil.GetRequestCode());
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // In-app and subscription purchases both use this one request code.
        assertEquals(PurchaseUtil.CONSUMABLE_ITEM_REQUEST_CODE, screen.requestCode);
        return screen.intent;
    }

    /** The buyer pays on the store's screen, which closes with the purchase. */
    private Intent paid(String sku) throws Exception {
        // vip_pass is the only subscription product, so the sku decides which start call is made.
        Intent screen = startPurchase(sku.equals("vip_pass"), sku);
        Intent data = store.pay(activity.getPackageName(), sku);
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, data);
        return data;
    }

    @Test
    public void createHelperBindsTheStore() throws Exception {
        store = bindStore();
        PurchaseUtil.CreateHelper("base64-key");
        // This stays false until the looper runs the bind callback.
        assertFalse(PurchaseUtil.IsCreatedPurchaseHelper());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PurchaseUtil.IsCreatedPurchaseHelper());
        assertFalse(PurchaseUtil.IsPurchaseHelperError());
    }

    @Test
    public void withoutABillingServiceTheHelperIsCreatedWithAnError() {
        // No billing component is registered, so the bind fails. The helper still counts as
        // created, but with its error flag set.
        PurchaseUtil.CreateHelper("base64-key");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PurchaseUtil.IsCreatedPurchaseHelper());
        assertTrue(PurchaseUtil.IsPurchaseHelperError());
        PurchaseUtil.StartPurchaseInApp("gem_pack");
        // With the helper in error, the purchase ends at once with request code 1 and no screen is
        // started.
        assertEquals(1, PurchaseUtil.GetRequestCode());
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void skuValueListGivesEachProductsPrices() throws Exception {
        createHelperWithStore();
        PurchaseUtil.CreateSkuValueList("gem_pack,vip_pass");
        assertEquals("¥120", PurchaseUtil.GetSkuValue("gem_pack"));
        // Micros come back as the decimal string of the long.
        assertEquals("120000000", PurchaseUtil.GetPriceMicro("gem_pack"));
        assertEquals("JPY", PurchaseUtil.GetPriceCurrencyCode("gem_pack"));
        assertEquals("$4.99", PurchaseUtil.GetSkuValue("vip_pass"));
        assertEquals("4990000", PurchaseUtil.GetPriceMicro("vip_pass"));
        assertEquals("USD", PurchaseUtil.GetPriceCurrencyCode("vip_pass"));
    }

    @Test
    public void paidInAppPurchaseIsHandedToTheGameAndResetClearsItOnly() throws Exception {
        createHelperWithStore();
        Intent data = paid("gem_pack");
        // A paid result gives billing code 2 and request code 0, and hands out the store's
        // purchase JSON, its signature and its productId unchanged.
        assertEquals(2, PurchaseUtil.GetBillingCode());
        assertEquals(0, PurchaseUtil.GetRequestCode());
        assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), PurchaseUtil.GetPurchase());
        assertEquals(data.getStringExtra("INAPP_DATA_SIGNATURE"), PurchaseUtil.GetSignature());
        assertEquals("gem_pack", PurchaseUtil.GetPurchaseProductId());

        // Reset blanks purchase, signature and product id to empty strings but leaves the billing
        // code at 2.
        PurchaseUtil.ResetPurchaseState();
        assertEquals("", PurchaseUtil.GetPurchase());
        assertEquals("", PurchaseUtil.GetSignature());
        assertEquals("", PurchaseUtil.GetPurchaseProductId());
        assertEquals(2, PurchaseUtil.GetBillingCode());

        // gem_pack is still unconsumed, so AlreadyOwnedInfo finds it in the store and refills
        // purchase and signature from it.
        assertTrue(PurchaseUtil.AlreadyOwnedInfo());
        assertEquals(data.getStringExtra("INAPP_PURCHASE_DATA"), PurchaseUtil.GetPurchase());
        assertEquals(data.getStringExtra("INAPP_DATA_SIGNATURE"), PurchaseUtil.GetSignature());
    }

    @Test
    public void unpaidOrUnknownPurchasesEndWithTheirCodes() throws Exception {
        createHelperWithStore();
        // A cancel gives billing code 0 and request code 1, and leaves nothing owned.
        shadowOf(activity).receiveResult(startPurchase(false, "gem_pack"), Activity.RESULT_CANCELED, null);
        assertEquals(0, PurchaseUtil.GetBillingCode());
        assertEquals(1, PurchaseUtil.GetRequestCode());
        assertFalse(PurchaseUtil.AlreadyOwnedInfo());
        // An empty purchase can't be parsed: nothing is consumed and the state stays consuming.
        PurchaseUtil.ConsumeAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, PurchaseUtil.GetBillingCode());

        // For an unknown product the store answers 4, which shows up as request code 4 with
        // billing code 0 and no screen.
        PurchaseUtil.StartPurchaseInApp("no_such_item");
        assertEquals(0, PurchaseUtil.GetBillingCode());
        assertEquals(4, PurchaseUtil.GetRequestCode());
    }

    @Test
    public void consumedInAppPurchaseLeavesTheStore() throws Exception {
        createHelperWithStore();
        paid("gem_pack");
        PurchaseUtil.ConsumeAsync();
        // The code is 3 while the consume runs in the background and 4 once the store has removed
        // the purchase, so AlreadyOwnedInfo then finds nothing.
        assertEquals(3, PurchaseUtil.GetBillingCode());
        awaitMainLooper(() -> PurchaseUtil.GetBillingCode() != 3);
        assertEquals(4, PurchaseUtil.GetBillingCode());
        assertFalse(PurchaseUtil.AlreadyOwnedInfo());
    }

    @Test
    public void subscriptionIsListedAfterTheStateQuery() throws Exception {
        createHelperWithStore();
        // Before any state query the arrays are empty, not null.
        assertEquals(0, PurchaseUtil.GetSubscriptionProductIds().length);
        Intent data = paid("vip_pass");
        assertEquals(2, PurchaseUtil.GetBillingCode());
        // A paid subscription is not listed until CheckSubscriptionStateAsync runs.
        assertEquals(0, PurchaseUtil.GetSubscriptionPurchases().length);

        PurchaseUtil.CheckSubscriptionStateAsync();
        // The code is 6 while the query runs and 7 once it has filled three parallel arrays,
        // matched by index: id, purchase data, signature.
        assertEquals(6, PurchaseUtil.GetBillingCode());
        awaitMainLooper(() -> PurchaseUtil.GetBillingCode() != 6);
        assertEquals(7, PurchaseUtil.GetBillingCode());
        assertArrayEquals(new String[] {"vip_pass"}, PurchaseUtil.GetSubscriptionProductIds());
        assertArrayEquals(new String[] {data.getStringExtra("INAPP_PURCHASE_DATA")}, PurchaseUtil.GetSubscriptionPurchases());
        assertArrayEquals(new String[] {data.getStringExtra("INAPP_DATA_SIGNATURE")}, PurchaseUtil.GetSubscriptionSignatures());

        PurchaseUtil.ConsumeAsync();
        // After the subscription query, ConsumeAsync gives 4 straight away, with no wait.
        assertEquals(4, PurchaseUtil.GetBillingCode());
    }

    @Test
    public void destroyingTheActivityUnbindsTheStore() throws Exception {
        createHelperWithStore();
        controller.destroy();
        // Destroying the activity leaves exactly one unbound connection, the helper's.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }
}
