/*
 * InstallReferrer is tested against the install-referrer client that the Robolectric shadow
 * builds, which answers on the calling thread. GetInstallReferrer is expected to give null before
 * any connection, a JSON string with referrerUrl and appInstallTime once set up, and null again
 * after a disconnect or a failed setup.
 */
package com.zendalin.unity.install_referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

// InstallReferrer is a singleton that Robolectric keeps across tests: the first test sees it new.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerTest {
    private final InstallReferrer referrer = InstallReferrer.getInstance();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private final IInstallReferrerListener listener = () -> heard.add("OnServiceDisconnected");

    @Test
    public void a_referrerIsReadAfterInitialize() throws Exception {
        // This holds only while the singleton has never connected, which the a_ prefix secures by
        // running this test first.
        assertNull(referrer.GetInstallReferrer());
        // The stub reports this in seconds: 1_700_000_123_456 ms / 1000 gives 1_700_000_123 and
        // drops the 456 ms. appInstallTime must equal that.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = 1_700_000_123_456L;

        referrer.Initialize(context, listener);
        JSONObject json = new JSONObject(referrer.GetInstallReferrer());
        assertEquals("utm_source=google-play&utm_medium=organic", json.getString("referrerUrl"));
        assertEquals(1_700_000_123L, json.getLong("appInstallTime"));

        // The one-argument Initialize receives no Context, so the activity is set first.
        // Re-initializing must then give the same JSON.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        referrer.Initialize(listener);
        assertEquals(json.toString(), referrer.GetInstallReferrer());
    }

    @Test
    public void b_disconnectClearsTheReferrerUntilReconnect() {
        referrer.Initialize(context, listener);
        referrer.onInstallReferrerServiceDisconnected();
        assertNull(referrer.GetInstallReferrer());
        // Exactly one entry is expected, since the listener hears only the disconnect.
        assertEquals(List.of("OnServiceDisconnected"), heard);

        // The stub answers OK before Reconnect returns, so the referrer is available again at
        // once.
        referrer.Reconnect();
        assertNotNull(referrer.GetInstallReferrer());

        referrer.onInstallReferrerServiceDisconnected();
        // Setup results other than OK must leave the referrer null.
        referrer.onInstallReferrerSetupFinished(InstallReferrerResponse.SERVICE_UNAVAILABLE);
        assertNull(referrer.GetInstallReferrer());
        referrer.onInstallReferrerSetupFinished(InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
        assertNull(referrer.GetInstallReferrer());
    }
}
