package com.jalvovio.android.mediation;

/**
 * Implemented by the host to hear from a rewarded ad. Calls arrive on new threads.
 */
public interface IMLADSRewardedCallback
{
    void onAdLoaded(float revenue, String networkTag);

    void onAdOpening();

    void onAdClosed(boolean closedByUser);

    void onRewardUser();

    void onPaidEvent(long revenueInMicros, String currencyCode, String networkTag);
}
