/*
 * Wraps a Google Mobile Ads rewarded ad as one waterfall handler and turns AdMob load, show,
 * reward and paid events into calls on the registered callback. loadWithMinFloor builds a request
 * that carries the floor in cents under the rusd extra when the floor is positive. The load
 * callback stores the ad, derives adValue from the requested floor, and attaches the full-screen
 * and paid listeners before it reports onAdReceived. show posts the display to the UI thread. The
 * full-screen callback clears the ad on dismissal or show failure, so the next load fetches a new
 * one, and it reports presentation and dismissal on new background threads.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation;

import android.app.Activity;
import android.os.Bundle;

import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorAdHandler;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorHandlerCallback;
import com.jalvovio.android.mediation.implementation.util.MLADSLog;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSPBMaxFloorRewardedHandlerAdmob implements IMLADSMaxFloorAdHandler {

    private final static String NETWORK_ID = "admob";

    private String adUnit;

    private String logTag;

    private boolean isLoaded;

    private String adapterName;

    private double adValue;

    private boolean isLoading;

    /**
     * Floor of the request in flight, in cents; onAdLoaded reads it to compute adValue. The
     * isLoading guard keeps a second load from overwriting it while a request runs.
     */
    private long minFloorPriceInCents;

    private IMLADSMaxFloorHandlerCallback callback;

    /**
     * Set only in onAdLoaded and cleared by dismissal, show failure and destroy, so a non-null
     * value means an ad that has not been shown.
     */
    private RewardedAd rewardedAd;

    @Override
    public String getNetworkId() {
        return NETWORK_ID;
    }

    @Override
    public void initialize(String adUnit, String amazonSlot) {
        // The amazonSlot argument is not used by this handler.
        this.adUnit = adUnit;

        logTag = getClass().getSimpleName() + "(" + adUnit + ")";
    }

    @Override
    public boolean show(Activity activity) {
        // Cleared up front, so isLoaded is false after any show attempt.
        isLoaded = false;
        if (rewardedAd != null) {

            // Runs on the UI thread, unless destroy or a dismissal cleared the ad first. The reward
            // lambda reports the reward to the callback.
            activity.runOnUiThread(() -> { if (rewardedAd != null) rewardedAd.show(activity, rewardItem -> {
                if (callback != null) {
                    callback.onRewardUser(this);
                }
            }); });

            return true;
        }

        return false;
    }

    @Override
    public void load(Activity activity) {
        loadWithMinFloor(activity, 0);
    }

    @Override
    public void loadWithMinFloor(Activity activity, double minFloor) {
        // An ad that is still held is reported as received again, and no new request is sent.
        if (rewardedAd != null) {
            if (callback != null) {
                callback.onAdReceived(this);
            }
            return;
        }

        if (isLoading)
            return;

        if (adUnit == null || adUnit.isEmpty())
            return;

        // Math.round gives whole cents: 1.234 gives 123.4, which becomes 123, and 2.5 becomes 250.
        minFloorPriceInCents = Math.round(minFloor * 100);

        AdRequest adRequest;
        // A floor of 0, as load passes, sends a plain request with no extras.
        if (minFloor > 0) {
            Bundle extras = new Bundle();
            extras.putString("rusd", minFloorPriceInCents +"");
            adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        } else {
            adRequest = new AdRequest.Builder().build();
        }

        // Both load callbacks clear this
        isLoading = true;
        RewardedAd.load(activity, adUnit,
                adRequest, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        // Stored before getResponseInfo, which reads this field.
                        MLADSPBMaxFloorRewardedHandlerAdmob.this.rewardedAd = rewardedAd;

                        isLoaded = true;
                        isLoading = false;
                        // The value comes from the requested floor, not from the ad's real price.
                        // For example, 250 cents gives 0.0025, and getCpmFloor then gives 2.5. An
                        // unfloored load gives 0.
                        adValue = (double)minFloorPriceInCents / 100 / 1000d;

                        adapterName = "";
                        // Blocks until the UI thread has run the lookup. A null result leaves the
                        // adapter name empty.
                        ResponseInfo responseInfo = getResponseInfo(activity);
                        if (responseInfo != null) {
                            adapterName = responseInfo.getMediationAdapterClassName();
                        }

                        MLADSPBMaxFloorRewardedHandlerAdmob.this.rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);

                        // Each paid event carries the adapter name captured above.
                        MLADSPBMaxFloorRewardedHandlerAdmob.this.rewardedAd.setOnPaidEventListener(value -> {
                            if (callback != null) {
                                callback.onAdPaid(MLADSPBMaxFloorRewardedHandlerAdmob.this, value.getValueMicros(), value.getCurrencyCode(), adapterName);
                            }
                        });

                        if (callback != null) {
                            callback.onAdReceived(MLADSPBMaxFloorRewardedHandlerAdmob.this);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // isLoaded is not changed here, unlike in the success path.
                        isLoading = false;
                        adValue = 0;

                        if (callback != null) {
                            callback.onAdFailed(MLADSPBMaxFloorRewardedHandlerAdmob.this, loadAdError.getMessage());
                        }
                    }
                });
    }

    @Override
    public void destroy() {
        isLoaded = false;
        adValue = 0;
        // Only drops the reference; isLoading stays as it is, so a load still in flight lands in
        // onAdLoaded and sets the ad again.
        rewardedAd = null;
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public double getAdValue() {
        return adValue;
    }

    @Override
    public double getCpmFloor() {
        return adValue * 1000;
    }

    @Override
    public String getAdapterName() {
        return adapterName;
    }

    @Override
    public void registerCallback(IMLADSMaxFloorHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * Attached to each ad as it loads in onAdLoaded.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            // The callback runs on a new thread, not on the thread that delivered the event.
            new Thread(() -> {
                if (callback != null) {
                    callback.onAdPresented(MLADSPBMaxFloorRewardedHandlerAdmob.this);
                }
            }).start();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Cleared before the background callback starts, so a load started from onAdDismissed
            // requests a new ad instead of reporting this one again.
            rewardedAd = null;

            new Thread(() -> {
                if (callback != null) {
                    callback.onAdDismissed(MLADSPBMaxFloorRewardedHandlerAdmob.this);
                }

                // Zeroed on the same thread after the callback, so onAdDismissed still sees the
                // shown ad's value.
                adValue = 0;
            }).start();
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Unlike dismissal, the value is zeroed before the callback runs.
            rewardedAd = null;

            adValue = 0;

            new Thread(() -> {
                if (callback != null) {
                    callback.onAdDismissed(MLADSPBMaxFloorRewardedHandlerAdmob.this);
                }
            }).start();
        }

        @Override
        public void onAdImpression() {
            // Called when an impression is recorded for an ad.
        }

        @Override
        public void onAdClicked() {
            // Called when ad is clicked.
        }
    };

    /**
     * Runs the response-info lookup on the UI thread and waits for it through FutureTask.get. If
     * the wait is interrupted or the lookup throws, it logs the error and returns null.
     */
    public ResponseInfo getResponseInfo(Activity activity) {
        ResponseInfo info = null;
        FutureTask<ResponseInfo> futureTask = new FutureTask<>(()-> rewardedAd.getResponseInfo());
        activity.runOnUiThread(futureTask);
        try {
            info = futureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            MLADSLog.d(logTag, "ERROR: " + e.getMessage());
            e.printStackTrace();
        }
        return info;
    }
}
