/*
 * The callbacks GoogleIAP reports to. The game's C# side implements this interface through an
 * AndroidJavaProxy and hands it to Initialize.
 */
package com.zendalin.unity.googleiap;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public interface IPurchaseListener {
    void OnInitialized(List<SkuDetails> skuDetailsList);
    void OnInitializeFailed(int responseCode);
    void OnLoadProductsFailed();
    void OnServiceDisconnected();
    /**
     * Returns GoogleIAP.PurchaseProcessingResultComplete or PurchaseProcessingResultPending.
     */
    int OnProcessPurchase(String productId, String signature, String originalJson, String purchaseToken);
    void OnPurchaseFailed(int responseCode);
    void OnRestorePurchases(List<Purchase> purchases);
    void OnConsumeResult(int responseCode);
    void OnAcknowledgeResult(int responseCode);
}
