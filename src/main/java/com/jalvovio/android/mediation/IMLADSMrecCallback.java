package com.jalvovio.android.mediation;

/**
 * Implemented by the host to hear from an MREC. Calls arrive on new threads.
 */
public interface IMLADSMrecCallback
{
    void onAdLoaded(float revenue, String networkTag);

    void onPaidEvent(long revenueInMicros, String currencyCode, String networkTag);
}
