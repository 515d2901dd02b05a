/*
 * Events a waterfall handler reports to its callback, each naming the handler so that one listener
 * can serve many. The waterfall manager turns onAdFailed into the next step and drops onAdClicked.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall;

/**
 * Events of one handler, each naming the handler it comes from.
 */
public interface IMLADSMaxFloorHandlerCallback {
    void onAdReceived(IMLADSMaxFloorAdHandler handler);

    void onAdFailed(IMLADSMaxFloorAdHandler handler, String errorMessage);

    void onAdPresented(IMLADSMaxFloorAdHandler handler);

    void onAdDismissed(IMLADSMaxFloorAdHandler handler);

    void onAdPaid(IMLADSMaxFloorAdHandler handler, long valueInMicros, String currencyCode, String adapterName);

    void onAdClicked(IMLADSMaxFloorAdHandler handler);

    void onRewardUser(IMLADSMaxFloorAdHandler handler);
}
