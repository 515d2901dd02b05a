package com.jalvovio.android.mediation.implementation.api;

import android.app.Activity;

/**
 * A network's banner or MREC ad, driven by MLADSBanner or MLADSMrec.
 */
public interface IMLADSAdView
{
    void setEventListener(IMLADSEventListener eventListener);

    void createNew(Activity activity);

    void destroy();

    void load();

    void onShown();

    void onHidden();

    void onActivityPaused(Activity activity);

    void onActivityResumed(Activity activity);
}
