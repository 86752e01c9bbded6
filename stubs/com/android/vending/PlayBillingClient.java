/*
 * Stand-in for the Play Store's billing service (package com.android.vending), which no registry
 * serves. It takes no payment: the account starts owning nothing, and every purchase flow is
 * cancelled by the buyer. Only test code puts purchases into ownedPurchases. The billing library's
 * own classes stay real; callbacks come on the calling thread.
 */
package com.android.vending;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingClient extends BillingClient {
    /** The purchases the Play account owns for this app. */
    public static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean ready = false;

    public PlayBillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** The given code when connected; SERVICE_DISCONNECTED when not. */
    private BillingResult result(int responseCode) {
        return BillingResult.newBuilder()
                .setResponseCode(ready ? responseCode : BillingResponseCode.SERVICE_DISCONNECTED).build();
    }

    private int ownedIndex(String purchaseToken) {
        for (int i = 0; i < ownedPurchases.size(); i++) {
            if (ownedPurchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void startConnection(BillingClientStateListener listener) {
        ready = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK));
    }

    @Override
    public void endConnection() {
        ready = false;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!ready) {
            listener.onSkuDetailsResponse(result(BillingResponseCode.SERVICE_DISCONNECTED), null);
            return;
        }
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.getSkusList()) {
                // Each details entry holds only productId and type. Play also returns the price,
                // title and description set for the product in the Play Console.
                details.add(new SkuDetails(new JSONObject()
                        .put("productId", sku).put("type", params.getSkuType()).toString()));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        // skuType is ignored, so every owned purchase comes back for any type. Play lists only
        // purchases of the requested type.
        listener.onQueryPurchasesResponse(result(BillingResponseCode.OK),
                ready ? new ArrayList<>(ownedPurchases) : new ArrayList<>());
    }

    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (ready) {
            purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        }
        return result(BillingResponseCode.OK);
    }

    @Override
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        int index = ownedIndex(params.getPurchaseToken());
        BillingResult billingResult = result(index < 0 ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            ownedPurchases.remove(index);
        }
        listener.onConsumeResponse(billingResult, params.getPurchaseToken());
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int index = ownedIndex(params.getPurchaseToken());
        BillingResult billingResult = result(index < 0 ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK);
        if (billingResult.getResponseCode() == BillingResponseCode.OK) {
            Purchase purchase = ownedPurchases.get(index);
            try {
                String json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true).toString();
                ownedPurchases.set(index, new Purchase(json, purchase.getSignature()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        listener.onAcknowledgePurchaseResponse(billingResult);
    }

    /**
     * This override and the four after it throw UnsupportedOperationException. For connection
     * state, feature support, cached purchases, the price-change flow and purchase history, the
     * library's client gives an answer instead.
     */
    @Override
    public int getConnectionState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public BillingResult isFeatureSupported(String feature) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params,
            PriceChangeConfirmationListener listener) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
        throw new UnsupportedOperationException();
    }
}
