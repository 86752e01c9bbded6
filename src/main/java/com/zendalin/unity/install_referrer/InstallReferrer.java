/*
 * Reads the app's install referrer through an InstallReferrerClient and returns it as a JSON
 * string. A single shared instance is used. Initialize builds a client and starts connecting, the
 * setup callback sets ready only on an OK response, and GetInstallReferrer returns null until
 * then. A disconnect clears ready and notifies the listener, which may call Reconnect to try
 * again.
 */
package com.zendalin.unity.install_referrer;

import android.content.Context;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class InstallReferrer implements InstallReferrerStateListener {
    private static final String LOG_TAG = "InstallReferrer";
    private static final InstallReferrer instance = new InstallReferrer();

    private InstallReferrerClient referrerClient = null;
    private boolean ready = false;

    private IInstallReferrerListener installReferrerListener;

    public static InstallReferrer getInstance(){
        return instance;
    }

    public void Initialize(IInstallReferrerListener listener){
        Log.v(LOG_TAG, "Initialize");
        installReferrerListener = listener;
        // Every Initialize ends any earlier client's connection and builds a fresh client.
        if(referrerClient != null){
            referrerClient.endConnection();
        }
        referrerClient = InstallReferrerClient.newBuilder(UnityPlayer.currentActivity).build();
        Reconnect();
    }

    public void Initialize(Context context, IInstallReferrerListener listener){
        installReferrerListener = listener;
        if(referrerClient != null){
            referrerClient.endConnection();
        }
        referrerClient = InstallReferrerClient.newBuilder(context).build();
        Reconnect();
    }

    /**
     * Requires Initialize first, because referrerClient is null until then.
     */
    public void Reconnect(){
        referrerClient.startConnection(this);
        Log.v(LOG_TAG, "referrerClient.startConnection");
    }

    public String GetInstallReferrer(){
        Log.v(LOG_TAG, "GetInstallReferrer");
        // Null means not initialized, not yet connected, or a failed read further down.
        if(referrerClient == null || !ready){
            return null;
        }
        try {
            Log.v(LOG_TAG, "referrerClient.getInstallReferrer");
            ReferrerDetails response = referrerClient.getInstallReferrer();
            String referrerUrl = response.getInstallReferrer();
            // The install begin time is in seconds.
            long appInstallTime = response.getInstallBeginTimestampSeconds();

            // Produces an object with a referrerUrl string and a numeric appInstallTime.
            JSONObject obj = new JSONObject();
            obj.put("referrerUrl", referrerUrl);
            obj.put("appInstallTime", appInstallTime);

            String json = obj.toString();
            Log.v(LOG_TAG, json);

            return json;
        }
        catch(Exception e){
            Log.e(LOG_TAG, e.toString());
        }

        return null;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        Log.v(LOG_TAG, "onInstallReferrerSetupFinished");

        // FEATURE_NOT_SUPPORTED and SERVICE_UNAVAILABLE are only logged. Other codes match no
        // case. In all of these, ready stays false and the listener hears nothing.
        switch (responseCode) {
            case InstallReferrerClient.InstallReferrerResponse.OK:
                Log.v(LOG_TAG, "onInstallReferrerSetupFinished... Ready");

                ready = true;
                break;
            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                Log.v(LOG_TAG, "FEATURE_NOT_SUPPORTED");

                break;
            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                Log.v(LOG_TAG, "SERVICE_UNAVAILABLE");

                break;
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        ready = false;
        Log.v(LOG_TAG, "onInstallReferrerServiceDisconnected");
        // Needs the listener set by Initialize; ready is cleared before this, so
        // GetInstallReferrer returns null until a reconnect succeeds.
        installReferrerListener.OnServiceDisconnected();
    }
}
