/*
 * Robolectric shadow of the install-referrer library's InstallReferrerClient.Builder: it joins the
 * real library to PlayInstallReferrerClient, the stand-in for the Play Store's install-referrer
 * service, in place of the client that would bind to a Play Store this host does not have.
 */
package com.android.vending;

import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = InstallReferrerClient.Builder.class, isInAndroidSdk = false)
public class ShadowInstallReferrerClientBuilder {
    private Context context;

    @Implementation
    protected void __constructor__(Context context) {
        this.context = context;
    }

    @Implementation
    protected InstallReferrerClient build() {
        return new PlayInstallReferrerClient(context);
    }
}
