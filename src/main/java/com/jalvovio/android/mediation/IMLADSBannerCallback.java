package com.jalvovio.android.mediation;

/**
 * Implemented by the host to hear from a banner. Calls arrive on new threads.
 */
public interface IMLADSBannerCallback
{
    void onAdLoaded(float revenue, String networkTag);

    void onPresentScreen();

    void onDismissScreen();

    void onPaidEvent(long revenueInMicros, String currencyCode, String networkTag);
}
