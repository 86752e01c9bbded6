/*
 * GoogleIAP is driven through the billing library, whose client the Robolectric shadow swaps for
 * PlayBillingClient, so each billing callback arrives before the call that caused it returns.
 * Recorder turns every listener callback into a string, and last() reads the newest one. The
 * stub's purchase flow never completes a purchase, so own seeds purchases straight into the Play
 * account. setUp runs before each test: it empties that account, gives the plug-in an activity and
 * registers one product of each type.
 */
package com.zendalin.unity.googleiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.vending.PlayBillingClient;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    private final GoogleIAP iap = GoogleIAP.getInstance();
    private final Recorder listener = new Recorder();

    /** Records each callback as its name and arguments. */
    static class Recorder implements IPurchaseListener {
        final List<String> calls = new ArrayList<>();
        /**
         * This list is cleared on each OnInitialized, so it holds only the newest details list
         * even after a test initializes twice.
         */
        final List<String> skus = new ArrayList<>();
        /**
         * OnProcessPurchase returns this value, and pendingResultConfirmsNothing switches it to
         * Pending.
         */
        int processingResult = GoogleIAP.PurchaseProcessingResultComplete;

        public void OnInitialized(List<SkuDetails> list) {
            calls.add("OnInitialized");
            skus.clear();
            for (SkuDetails details : list) {
                skus.add(details.getSku());
            }
        }
        public void OnInitializeFailed(int code) { calls.add("OnInitializeFailed " + code); }
        public void OnLoadProductsFailed() { calls.add("OnLoadProductsFailed"); }
        public void OnServiceDisconnected() { calls.add("OnServiceDisconnected"); }
        public int OnProcessPurchase(String productId, String signature, String originalJson, String purchaseToken) {
            calls.add("OnProcessPurchase " + productId + " " + purchaseToken);
            return processingResult;
        }
        public void OnPurchaseFailed(int code) { calls.add("OnPurchaseFailed " + code); }
        public void OnRestorePurchases(List<Purchase> purchases) {
            // There is one entry per purchase and none for an empty list, so a restore that finds
            // nothing leaves calls unchanged.
            for (Purchase purchase : purchases) {
                calls.add("OnRestorePurchases " + purchase.getPurchaseToken());
            }
        }
        public void OnConsumeResult(int code) { calls.add("OnConsumeResult " + code); }
        public void OnAcknowledgeResult(int code) { calls.add("OnAcknowledgeResult " + code); }
    }

    /** Test code alone plays a paid purchase: it puts it into the Play account's owned list. */
    static void own(String sku, String token, int purchaseState) throws Exception {
        // Purchase reads productId, purchaseToken and purchaseState from this JSON. A raw
        // purchaseState of 1 reads as purchased and 4 as pending. Because acknowledged starts
        // false, a processed non-consumable still needs acknowledging.
        String json = new JSONObject().put("productId", sku).put("purchaseToken", token)
                .put("purchaseState", purchaseState).put("acknowledged", false).toString();
        PlayBillingClient.ownedPurchases.add(new Purchase(json, "signature"));
    }

    @Before
    public void setUp() {
        // ownedPurchases is static, so without this line a purchase seeded by one test would be
        // processed again by the next test's Initialize.
        PlayBillingClient.ownedPurchases.clear();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        iap.AddProduct("coins", GoogleIAP.ProductTypeConsumable);
        iap.AddProduct("no_ads", GoogleIAP.ProductTypeNonConsumable);
        iap.AddProduct("season_pass", GoogleIAP.ProductTypeSubscription);
    }

    @Test
    public void initializeLoadsDetailsOfConsumablesAndNonConsumables() {
        iap.Initialize(listener);
        assertTrue(listener.calls.contains("OnInitialized"));
        // season_pass is a subscription and must be left out. Sorting keeps the check independent
        // of the order in which the details arrive.
        assertEquals(List.of("coins", "no_ads"), listener.skus.stream().sorted().toList());
    }

    @Test
    public void purchaseIsCancelledByTheUnpaidStoreAndReconnectsAfterDisconnect() {
        iap.Initialize(listener);
        // Processing is the immediate answer. The stub cancels inside launchBillingFlow, so
        // OnPurchaseFailed with USER_CANCELED is already recorded when the call returns.
        assertEquals(GoogleIAP.PurchaseResultProcessing, iap.PurchaseProduct("coins"));
        assertEquals("OnPurchaseFailed " + BillingResponseCode.USER_CANCELED, last());
        assertEquals(GoogleIAP.PurchaseResultNotFoundProduct, iap.PurchaseProduct("unknown"));

        iap.onBillingServiceDisconnected();
        assertEquals("OnServiceDisconnected", last());
        assertEquals(GoogleIAP.PurchaseResultNotReady, iap.PurchaseProduct("no_ads"));
        // There is no call between these two purchases, so the NotReady call itself must leave
        // GoogleIAP connected again; the stub's synchronous startConnection completes before the
        // second call.
        assertEquals(GoogleIAP.PurchaseResultProcessing, iap.PurchaseProduct("no_ads"));
    }

    @Test
    public void ownedPurchasesAreProcessedThenConsumedOrAcknowledged() throws Exception {
        own("coins", "token-coins", 1);
        own("no_ads", "token-no-ads", 1);
        iap.Initialize(listener);
        assertTrue(listener.calls.contains("OnProcessPurchase coins token-coins"));
        assertTrue(listener.calls.contains("OnProcessPurchase no_ads token-no-ads"));
        // With Complete returned, the consumable is consumed and the non-consumable acknowledged.
        // The stub removes a consumed purchase and replaces an acknowledged one with a copy marked
        // acknowledged.
        assertTrue(listener.calls.contains("OnConsumeResult " + BillingResponseCode.OK));
        assertTrue(listener.calls.contains("OnAcknowledgeResult " + BillingResponseCode.OK));
        // Two purchases were owned before Initialize and one remains after: coins was consumed
        // away, and no_ads stayed, now acknowledged.
        assertEquals(1, PlayBillingClient.ownedPurchases.size());
        assertTrue(PlayBillingClient.ownedPurchases.get(0).isAcknowledged());
    }

    @Test
    public void pendingResultConfirmsNothing() throws Exception {
        own("coins", "token-coins", 1);
        // With Pending returned, the coins purchase must stay owned and unacknowledged after
        // Initialize.
        listener.processingResult = GoogleIAP.PurchaseProcessingResultPending;
        iap.Initialize(listener);
        assertTrue(listener.calls.contains("OnProcessPurchase coins token-coins"));
        assertFalse(listener.calls.stream().anyMatch(call -> call.startsWith("OnConsumeResult")));
        assertFalse(PlayBillingClient.ownedPurchases.get(0).isAcknowledged());
    }

    @Test
    public void restoreHandsOnPurchasedAndNotPending() throws Exception {
        own("no_ads", "token-purchased", 1);
        own("coins", "token-pending", 4);
        iap.Initialize(listener);
        // The stub's query returns both purchases, so dropping the pending one is GoogleIAP's own
        // filtering. The purchased one was already acknowledged during Initialize and still
        // counts.
        iap.RestorePurchases();
        assertTrue(listener.calls.contains("OnRestorePurchases token-purchased"));
        assertFalse(listener.calls.contains("OnRestorePurchases token-pending"));
    }

    @Test
    public void errorsReachTheListener() {
        iap.Initialize(listener);
        iap.onBillingServiceDisconnected();
        iap.LoadProducts();
        assertEquals("OnLoadProductsFailed", last());

        // A failed setup result reaches OnInitializeFailed with its code unchanged.
        iap.onBillingSetupFinished(BillingResult.newBuilder()
                .setResponseCode(BillingResponseCode.BILLING_UNAVAILABLE).build());
        assertEquals("OnInitializeFailed " + BillingResponseCode.BILLING_UNAVAILABLE, last());

        iap.Initialize(listener);
        // The token is not in ownedPurchases, so the stub answers ITEM_NOT_OWNED, and
        // OnConsumeResult receives that code as it is.
        iap.ConsumeProduct("coins", "token-not-owned");
        assertEquals("OnConsumeResult " + BillingResponseCode.ITEM_NOT_OWNED, last());
    }

    private String last() {
        // This throws IndexOutOfBoundsException if no callback has been recorded yet.
        return listener.calls.get(listener.calls.size() - 1);
    }
}
