/*
 * Wraps an AppLovin MAX rewarded ad behind the app's fullscreen-ad interface and passes its
 * callbacks on to one event listener, reward grants included. The first load gets the
 * MaxRewardedAd instance for the ad unit. On the first load with an Amazon slot set, an Amazon
 * video bid request of 320 by 480 runs first, and the MAX load starts from its callback with the
 * result attached as a local extra parameter; later loads call MAX directly. Each listener call is
 * made on a newly started thread.
 */
package com.jalvovio.android.mediation.implementation.mediation.max.type;

import android.app.Activity;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

public class MLADSMaxRewarded implements IMLADSAdFullscreen, MaxRewardedAdListener, MaxAdRevenueListener {

    private final String logTag = getClass().getSimpleName();

    private IMLADSEventListener eventListener;

    private MaxRewardedAd rewardedAd;

    private String adUnit;
    private String amazonSlot;

    //Loading state
    private String lastLoadedAdapter;
    /**
     * Filled in onAdLoaded together with lastLoadedAdapter. load replays both when the ad is still
     * ready instead of requesting again.
     */
    private double lastLoadedExpectedRevenue;

    /**
     * Never cleared, not even by destroy, so the Amazon bid is requested at most once per object.
     */
    private boolean didLoadAmazon;


    public MLADSMaxRewarded(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void destroy() {
        if (rewardedAd != null) {
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    @Override
    public void load(Activity activity) {
        // setupRewarded leaves the field null for a null or empty ad unit, so the guard below ends
        // the load there.
        if (rewardedAd == null) setupRewarded(activity);
        // Without an ad unit there is no ad, and nothing is loaded
        if (rewardedAd == null) return;

        if (!rewardedAd.isReady()) {
            if (!didLoadAmazon && amazonSlot != null && !amazonSlot.isEmpty()) {
                // The context comes from UnityPlayer.currentActivity rather than the activity
                // argument, so that static must be non-null here.
                DTBAdRequest amazonRequest = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
                // The Amazon request asks for a 320 by 480 video slot rather than the interstitial
                // size type.
                amazonRequest.setSizes(new DTBAdSize.DTBVideo(320, 480, amazonSlot));

                amazonRequest.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        // If destroy ran before the bid returned, the field is null, and the
                        // result is dropped without a MAX load.
                        if(rewardedAd != null){
                            rewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                            rewardedAd.loadAd();
                        }
                    }

                    @Override
                    public void onSuccess(DTBAdResponse adResponse) {
                        if(rewardedAd != null){
                            rewardedAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                            rewardedAd.loadAd();
                        }
                    }
                });
                // Set after sending and before the callback. A load in that gap goes straight to
                // rewardedAd.loadAd() without an Amazon parameter.
                didLoadAmazon = true;
            } else {
                rewardedAd.loadAd();
            }
        } else new Thread(() -> {
            if (eventListener != null)
                eventListener.didLoad(lastLoadedAdapter, (float) lastLoadedExpectedRevenue, null);
        }).start();
    }

    @Override
    public boolean show(Activity activity) {
        // True only means the show was posted to the UI thread. False means there is no ad object
        // or nothing is ready, and the caller should load first.
        if (rewardedAd != null && rewardedAd.isReady()) {
            // destroy may clear the ad before the posted show runs
            activity.runOnUiThread(() -> { if (rewardedAd != null) rewardedAd.showAd(activity); });
            return true;
        }

        return false;
    }

    private void setupRewarded(Activity activity) {
        if (adUnit == null || adUnit.isEmpty()) return;

        // Uses getInstance with the application context, so the ad is tied to the app context and
        // not to the activity.
        rewardedAd = MaxRewardedAd.getInstance(adUnit, activity.getApplicationContext());
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Revenue at or below zero is not reported. 0.25 USD becomes 250000 micros, and 0.0000015
        // USD becomes 1.5 and then 1 after the int cast.
        if (ad.getRevenue() > 0) new Thread(() -> {
            if (eventListener != null) {
                double revenueMicros = ad.getRevenue() * 1000000;
                String networkName = ad.getNetworkName();

                eventListener.onPaidEvent((int) revenueMicros, "USD", networkName);
            }
        }).start();
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        // Saved before the thread starts, so load can replay them while the ad stays ready.
        lastLoadedAdapter = maxAd.getNetworkName();
        lastLoadedExpectedRevenue = maxAd.getRevenue();

        new Thread(() -> {
            if (eventListener != null)
                eventListener.didLoad(lastLoadedAdapter, (float) lastLoadedExpectedRevenue, null);
        }).start();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        new Thread(() -> {
            if (eventListener != null)
                eventListener.didFailToLoad(maxError.getMessage());
        }).start();
    }

    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        new Thread(() -> {
            if (eventListener != null) {
                eventListener.willPresent();
            }
        }).start();
    }

    @Override
    public void onAdHidden(MaxAd maxAd) {
        // A normal close is reported as didDismiss(true). The reward itself arrives separately
        // through onUserRewarded.
        new Thread(() -> {
            if (eventListener != null)
                eventListener.didDismiss(true);
        }).start();
    }

    /**
     * Clicks are not passed on to the listener.
     */
    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // A failed display is reported as didDismiss(false), so the listener gets a dismiss call
        // even when nothing was shown.
        new Thread(() -> {
            if (eventListener != null)
                eventListener.didDismiss(false);
        }).start();
    }

    @Override
    public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
        // Only the fact of the reward reaches the listener; the amount and label in maxReward are
        // not passed on.
        new Thread(() -> {
            if (eventListener != null) eventListener.didRewardUser();
        }).start();
    }
}
