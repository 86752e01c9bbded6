/*
 * Wraps one shared BillingClient that registers product ids, connects to the billing service,
 * loads product details, launches purchases and finishes them. The class is its own listener for
 * connection, purchase-update, consume and acknowledge callbacks, and it reports every outcome to
 * the IPurchaseListener passed to Initialize. Initialize must run first because it builds the
 * client. A successful connection leads to onBillingServiceConnected, which hands over
 * unacknowledged purchases and loads product details into listSkuDetails, the list PurchaseProduct
 * searches. A purchase is finished by consuming or acknowledging it, depending on which set
 * AddProduct put its id in.
 */
package com.zendalin.unity.googleiap;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GoogleIAP implements BillingClientStateListener,
        PurchasesUpdatedListener,
        ConsumeResponseListener,
        AcknowledgePurchaseResponseListener {
    private static final String LOG_TAG = "GoogleIAP";

    /**
     * These are the values expected back from OnProcessPurchase. Only Complete leads to
     * ConfirmPurchase, so Pending leaves the purchase unacknowledged, and it is offered to the
     * listener again on the next connection or update.
     */
    public static final int PurchaseProcessingResultPending = 0;
    public static final int PurchaseProcessingResultComplete = 1;

    /**
     * These are the return codes of PurchaseProduct. Processing means the flow was launched and
     * the outcome will arrive later through onPurchasesUpdated.
     */
    public static final int PurchaseResultProcessing = 0;
    public static final int PurchaseResultNotFoundProduct = 1;
    public static final int PurchaseResultNotReady = 2;
    public static final int PurchaseResultLaunchFailed = 3;

    public static final int ProductTypeConsumable = 0;
    public static final int ProductTypeNonConsumable = 1;
    public static final int ProductTypeSubscription = 2;
    private static final GoogleIAP instance = new GoogleIAP();
    private BillingClient billingClient = null;
    /**
     * These sets decide which ids LoadProducts queries and whether ConfirmPurchase consumes or
     * acknowledges a purchase. An id in neither set is never finished by ConfirmPurchase.
     */
    private HashSet<String> consumableProducts   = new HashSet<String>();
    private HashSet<String> nonConsumableProducts   = new HashSet<String>();
    private IPurchaseListener purchaseListener;
    /**
     * Replaced on each successful details query in LoadProducts; PurchaseProduct can only buy ids
     * found here.
     */
    private List<SkuDetails> listSkuDetails;
    public static GoogleIAP getInstance(){
        return instance;
    }

    public GoogleIAP(){
        Log.v(LOG_TAG, "GoogleIAP instance created.");
    }

    /**
     * Any other type, including ProductTypeSubscription, is ignored. Ids added after LoadProducts
     * has run are not purchasable until it runs again.
     */
    public void AddProduct(String productId, int productType){
        if(productType == ProductTypeConsumable){
            consumableProducts.add(productId);
        }
        else if(productType == ProductTypeNonConsumable){
            nonConsumableProducts.add(productId);
        }
    }

    public void Initialize(IPurchaseListener purchaseListener){
        Initialize(purchaseListener, UnityPlayer.currentActivity);
    }

    /**
     * The client is built only once, on the first call. Later calls keep that client but replace
     * the listener, and then either reconnect or rerun the connected steps.
     */
    public void Initialize(IPurchaseListener purchaseListener, Activity activity){
        Log.v(LOG_TAG, "Initialize...");

        this.purchaseListener = purchaseListener;
        if(billingClient == null){
            billingClient = BillingClient.newBuilder(activity)
                    .enablePendingPurchases().setListener(this).build();
        }

        if (!billingClient.isReady()) {
            billingClient.startConnection(this);
        } else {
            // Already connected: proceed as if setup had just finished.
            onBillingServiceConnected();
        }
    }

    public void RestorePurchases(){
        // Only entries in the PURCHASED state are passed on, and nothing is consumed or
        // acknowledged here.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(LOG_TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            } else {
                List<Purchase> purchasedList = new ArrayList<>();
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        purchasedList.add(purchase);
                    }
                }

                purchaseListener.OnRestorePurchases(purchasedList);
            }
                        });
    }

    public int PurchaseProduct(String productId){
        return PurchaseProduct(productId, UnityPlayer.currentActivity);
    }
    public int PurchaseProduct(String productId, Activity activity){
        Log.v(LOG_TAG, "PurchaseProduct... Ready: " + billingClient.isReady());
        // When not connected, a reconnect is started and the caller gets NotReady and must retry
        // later. The purchase is not queued.
        if(!billingClient.isReady()) {
            billingClient.startConnection(this);
            return PurchaseResultNotReady;
        }

        // Linear search by SKU over the last successful details load. An id missing from that load
        // gives NotFoundProduct.
        for(SkuDetails skuDetails : listSkuDetails) {
            if (skuDetails.getSku().equals(productId)) {
                BillingFlowParams billingFlowParams = BillingFlowParams
                        .newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();
                BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);

                int responseCode = billingResult.getResponseCode();
                // A failed launch is reported twice: to the listener and through the return value.
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    purchaseListener.OnPurchaseFailed(responseCode);
                    return PurchaseResultLaunchFailed;
                }

                return PurchaseResultProcessing;
            }
        }

        return PurchaseResultNotFoundProduct;
    }

    public void onBillingServiceConnected() {
        Log.v(LOG_TAG, "onBillingServiceConnected");

        // Owned purchases left unacknowledged are handed to the listener again, so a purchase that
        // was never confirmed gets another chance to be finished.
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) -> {
            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                Log.e(LOG_TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
            } else {
                handleItemAlreadyPurchased(list);
            }
        });

        // Runs straight away without waiting for the purchase query, so the two callbacks may
        // arrive in either order.
        LoadProducts();
    }

    public void LoadProducts(){
        Log.v(LOG_TAG, "LoadProducts...");

        // Consumables and non-consumables are queried together, all under the in-app type.
        ArrayList<String> skuList = new ArrayList<>() ;
        for(String consumable : consumableProducts){
            skuList.add(consumable);
        }
        for(String nonConsumable : nonConsumableProducts){
            skuList.add(nonConsumable);
        }
        SkuDetailsParams params = SkuDetailsParams.newBuilder()
                .setSkusList(skuList)
                .setType(BillingClient.SkuType.INAPP)
                .build();
        billingClient.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                    // OnInitialized fires only here, so initialization completes once details
                    // load, not merely on connection.
                    listSkuDetails = list;
                    purchaseListener.OnInitialized(listSkuDetails);
                    Log.v(LOG_TAG, "onSkuDetailsResponse OK");
                }
                else{
                    purchaseListener.OnLoadProductsFailed();
                    Log.v(LOG_TAG, "onSkuDetailsResponse failed");
                }
            }
        });
    }

    private void handleItemAlreadyPurchased(List<Purchase> purchases) {
        // onPurchasesUpdated can pass a null list.
        if(purchases == null){
            return;
        }

        for(Purchase purchase: purchases){
            // Only the first SKU of each purchase is used to pick consume or acknowledge.
            String sku =  purchase.getSkus().get(0);
            String token = purchase.getPurchaseToken();
            int purchaseState = purchase.getPurchaseState();
            boolean acknowledged = purchase.isAcknowledged();
            Log.v(LOG_TAG, "handleItemAlreadyPurchased productId = " + sku + ",purchaseState = " + purchaseState
                + ",acknowledged = " + acknowledged);

            // Purchases that are already acknowledged or not yet PURCHASED are skipped. The
            // listener's result decides whether the purchase is finished right away.
            if(purchaseState == Purchase.PurchaseState.PURCHASED && !acknowledged) {
                int purchaseProcessingResult = purchaseListener.OnProcessPurchase(sku, purchase.getSignature(),
                        purchase.getOriginalJson(), token);
                if(purchaseProcessingResult == PurchaseProcessingResultComplete) {
                    ConfirmPurchase(sku, token);
                }
            }
        }
    }

    /**
     * receiptId is the purchase token. Consuming lets a consumable be bought again, while
     * acknowledging keeps a non-consumable owned.
     */
    public void ConfirmPurchase(String productId, String receiptId){
        if(consumableProducts.contains(productId)){
            consumeProduct(productId, receiptId);
        }
        else if(nonConsumableProducts.contains(productId)){
            acknowledgeProduct(productId, receiptId);
        }
    }

    /**
     * Consumes the purchase whatever set the id is in.
     */
    public void ConsumeProduct(String productId, String receiptId){
        consumeProduct(productId, receiptId);
    }

    private void consumeProduct(String productId, String receiptId){
        ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(receiptId).build();
        billingClient.consumeAsync(params, this);
    }

    private void acknowledgeProduct(String productId, String receiptId){
        AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(receiptId).build();
        billingClient.acknowledgePurchase(params, this);
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        // Delivers the outcome of startConnection from Initialize or PurchaseProduct. Failure is
        // reported with the response code, and nothing retries automatically.
        if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
            onBillingServiceConnected();
        }
        else{
            purchaseListener.OnInitializeFailed(billingResult.getResponseCode());
            Log.v(LOG_TAG, "onBillingSetupFinished failed");
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        Log.v(LOG_TAG, "onBillingServiceDisconnected failed");
        // The client object is kept after this, so the next Initialize or PurchaseProduct calls
        // startConnection on the same instance.
        billingClient.endConnection();
        purchaseListener.OnServiceDisconnected();
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // New purchases go through the same path as purchases found on connection.
            handleItemAlreadyPurchased(purchases);
        } else {
            purchaseListener.OnPurchaseFailed(billingResult.getResponseCode());
        }
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        // Only the response code is forwarded, so the listener cannot tell which purchase it
        // belongs to.
        purchaseListener.OnAcknowledgeResult(billingResult.getResponseCode());
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
        // The purchase token is dropped here; only the response code is passed on.
        purchaseListener.OnConsumeResult(billingResult.getResponseCode());
    }
}
