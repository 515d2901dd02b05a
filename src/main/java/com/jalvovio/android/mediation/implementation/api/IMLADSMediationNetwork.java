/*
 * The contract of one mediation network: MLADSMediation builds it with a no-argument constructor
 * and then calls initialize. After that, the getters hand out its ad objects, and the network
 * receives the consent, test mode, muting and debug inspector calls.
 */
package com.jalvovio.android.mediation.implementation.api;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.data.MLADSConfig;

import java.util.function.Consumer;

/**
 * One mediation network, registered with MLADSMediation under its name and started by it.
 */
public interface IMLADSMediationNetwork
{
    String GetMediationName();

    String getAdapterStatus();

    String getNetworkSDKVersion();

    /**
     * Null when the config gave this format an empty ad unit.
     */
    IMLADSAdView getBanner();

    IMLADSAdView getMrec();

    IMLADSAdFullscreen getInterstitial();

    IMLADSAdFullscreen getRewarded();

    void initialize(Activity activity, MLADSConfig config, Consumer<Void> successCB, Consumer<String> errorCB);

    void updateConsentStatus(Activity activity, boolean isChildDirected, boolean hasConsent);

    void enableTestMode(Activity activity, boolean turnOn);

    void setAudioMuted(Activity activity, boolean muted);

    void openDebugInspector(Activity activity, Consumer<String> errorCallback);
}
