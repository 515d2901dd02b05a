package com.jalvovio.android.mediation.implementation.api;

import android.app.Activity;

/**
 * A network's interstitial or rewarded ad, driven by MLADSInterstitial or MLADSRewarded.
 */
public interface IMLADSAdFullscreen
{
    void setEventListener(IMLADSEventListener eventListener);

    void destroy();

    void load(Activity activity);

    /**
     * @return false when there is no ad to show.
     */
    boolean show(Activity activity);
}
