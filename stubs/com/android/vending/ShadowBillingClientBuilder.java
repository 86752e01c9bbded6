/*
 * Robolectric shadow of the billing library's BillingClient.Builder: it joins the real library to
 * PlayBillingClient, the stand-in for the Play Store's billing service, in place of the client
 * that would bind to a Play Store this host does not have.
 */
package com.android.vending;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
public class ShadowBillingClientBuilder {
    @RealObject
    private BillingClient.Builder realBuilder;
    private PurchasesUpdatedListener purchasesUpdatedListener;

    @Implementation
    protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
        purchasesUpdatedListener = listener;
        return realBuilder;
    }

    @Implementation
    protected BillingClient build() {
        return new PlayBillingClient(purchasesUpdatedListener);
    }
}
