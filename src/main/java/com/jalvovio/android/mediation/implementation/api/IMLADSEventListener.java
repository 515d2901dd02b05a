package com.jalvovio.android.mediation.implementation.api;

import android.view.View;

/**
 * Events of one network ad, heard by the wrapper that drives it.
 */
public interface IMLADSEventListener
{
    void didLoad(String networkTag, float revenue, View view);

    void didFailToLoad(String error);

    void willPresent();

    void didDismiss(boolean closedByUser);

    void didRewardUser();

    void onPaidEvent(long revenueInMicros, String currencyCode, String networkTag);
}
