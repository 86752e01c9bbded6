/*
 * Stand-in for the Play Store's install-referrer service (package com.android.vending), which no
 * registry serves. It reports what Play reports for an install that came from no campaign link,
 * with the install time that the app's PackageManager gives. The library's ReferrerDetails stays
 * real; callbacks come on the calling thread.
 */
package com.android.vending;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class PlayInstallReferrerClient extends InstallReferrerClient {
    private final Context context;
    private boolean ready = false;

    public PlayInstallReferrerClient(Context context) {
        this.context = context;
    }

    @Override
    public void startConnection(InstallReferrerStateListener listener) {
        ready = true;
        listener.onInstallReferrerSetupFinished(InstallReferrerResponse.OK);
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
    public ReferrerDetails getInstallReferrer() throws RemoteException {
        Bundle bundle = new Bundle();
        bundle.putString("install_referrer", "utm_source=google-play&utm_medium=organic");
        try {
            long firstInstallTime = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            bundle.putLong("install_begin_timestamp_seconds", firstInstallTime / 1000);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RemoteException(e.getMessage());
        }
        return new ReferrerDetails(bundle);
    }
}
