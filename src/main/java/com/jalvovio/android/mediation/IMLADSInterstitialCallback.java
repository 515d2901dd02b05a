package com.jalvovio.android.mediation;

/**
 * Implemented by the host to hear from an interstitial. Calls arrive on new threads.
 */
public interface IMLADSInterstitialCallback
{
    void onAdLoaded(float revenue, String networkTag);

    void onAdOpening();

    void onAdClosed(boolean completelyWatched);

    void onPaidEvent(long revenueInMicros, String currencyCode, String networkTag);
}
