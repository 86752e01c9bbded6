/*
 * Plays the host's part, which the Unity engine and the game's C# scripts take in the real game:
 * it sets the game's activity, calls each plug-in and prints every return value and callback.
 * Run it with: mvn -B test -Dtest=UnityHostExample (the normal test run leaves it out).
 */
package com.zendalin.unity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.zendalin.unity.clip_data.ClipboardHelper;
import com.zendalin.unity.googleiap.GoogleIAP;
import com.zendalin.unity.googleiap.IPurchaseListener;
import com.zendalin.unity.install_referrer.IInstallReferrerListener;
import com.zendalin.unity.install_referrer.InstallReferrer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /** A listener that prints each callback, as the C# side's AndroidJavaProxy receives it. */
    private static <T> T printingListener(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> {
                    System.out.println("  callback " + method.getName() + (args == null ? "()" : Arrays.toString(args)));
                    return method.getReturnType() == int.class ? GoogleIAP.PurchaseProcessingResultComplete : null;
                }));
    }

    @Test
    public void run() throws Exception {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        ClipboardHelper.copyTextToClipboard(UnityPlayer.currentActivity, "Hello from the game");
        System.out.println("ClipboardHelper.getTextFromClipboard() = " + ClipboardHelper.getTextFromClipboard());

        GoogleIAP iap = GoogleIAP.getInstance();
        iap.AddProduct("coins_100", GoogleIAP.ProductTypeConsumable);
        iap.AddProduct("remove_ads", GoogleIAP.ProductTypeNonConsumable);
        System.out.println("GoogleIAP.Initialize(listener)");
        iap.Initialize(printingListener(IPurchaseListener.class));
        System.out.println("GoogleIAP.PurchaseProduct(coins_100) = " + iap.PurchaseProduct("coins_100"));
        System.out.println("GoogleIAP.PurchaseProduct(gems_999) = " + iap.PurchaseProduct("gems_999"));
        System.out.println("GoogleIAP.RestorePurchases()");
        iap.RestorePurchases();

        InstallReferrer referrer = InstallReferrer.getInstance();
        referrer.Initialize(printingListener(IInstallReferrerListener.class));
        System.out.println("InstallReferrer.GetInstallReferrer() = " + referrer.GetInstallReferrer());
    }
}
