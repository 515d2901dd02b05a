/*
 * Wraps an AppLovin MAX interstitial behind the app's fullscreen-ad interface and passes its
 * callbacks on to one event listener. The first load creates the MaxInterstitialAd from the ad
 * unit. On the first load with an Amazon slot set, an Amazon bid request runs first, and the MAX
 * load starts from that request's callback with the response or error attached as a local extra
 * parameter; later loads call MAX directly. Each listener call is made on a newly started thread.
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
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

public class MLADSMaxInterstitial implements IMLADSAdFullscreen, MaxAdListener, MaxAdRevenueListener {

    private final String logTag = getClass().getSimpleName();

    private MaxInterstitialAd interstitialAd;
    private IMLADSEventListener eventListener;

    private String adUnit;
    private String amazonSlot;

    //Loading state
    private String lastLoadedAdapter;
    /**
     * Written in onAdLoaded together with lastLoadedAdapter. load replays both when the ad is
     * still ready, so a repeat load reports the same network and revenue without a new request.
     */
    private double lastLoadedExpectedRevenue;

    /**
     * Set once the Amazon request is sent and never cleared, not even by destroy, so only the
     * first qualifying load of this object asks Amazon.
     */
    private boolean didLoadAmazon;

    public MLADSMaxInterstitial(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    @Override
    public void load(Activity activity) {
        // setupInterstitial leaves the field null when the ad unit is null or empty, which is why
        // the check below is needed.
        if (interstitialAd == null) setupInterstitial(activity);
        // Without an ad unit there is no ad, and nothing is loaded
        if (interstitialAd == null) return;

        if (!interstitialAd.isReady()) {
            if (!didLoadAmazon && amazonSlot != null && !amazonSlot.isEmpty()) {
                // The request context comes from UnityPlayer.currentActivity, not from the
                // activity argument, so that static must be non-null here or this line throws.
                DTBAdRequest amazonRequest = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
                amazonRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
                amazonRequest.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        // The callback can arrive after destroy has cleared the field. In that
                        // case the bid result is dropped and no MAX load starts.
                        if(interstitialAd != null){
                            interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                            interstitialAd.loadAd();
                        }
                    }

                    @Override
                    public void onSuccess(DTBAdResponse adResponse) {
                        if(interstitialAd != null){
                            interstitialAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                            interstitialAd.loadAd();
                        }
                    }
                });
                // Set right after sending and before the callback arrives. A second load in that
                // gap falls through to a direct interstitialAd.loadAd() with no Amazon parameter.
                didLoadAmazon = true;
            } else {
                interstitialAd.loadAd();
            }
        } else new Thread(() -> {
            if (eventListener != null)
                eventListener.didLoad(lastLoadedAdapter, (float) lastLoadedExpectedRevenue, null);
        }).start();
    }

    @Override
    public boolean show(Activity activity) {
        // Returns true as soon as the show is posted to the UI thread, not when the ad appears.
        // False means there is no ad object or nothing is loaded yet.
        if (interstitialAd != null && interstitialAd.isReady()) {
            // destroy may clear the ad before the posted show runs
            activity.runOnUiThread(() -> { if (interstitialAd != null) interstitialAd.showAd(activity); });
            return true;
        }

        return false;
    }

    private void setupInterstitial(Activity activity) {
        if (adUnit == null || adUnit.isEmpty()) return;

        interstitialAd = new MaxInterstitialAd(adUnit, activity.getApplicationContext());

        // Registers this object for both the load/display callbacks and the revenue callback.
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Zero or negative revenue is skipped. The int cast truncates and saturates: 0.25 USD
        // gives 250000 micros, 0.0000015 USD gives 1.5 and then 1, and anything above
        // Integer.MAX_VALUE micros is capped.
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
        // Stored before the thread starts, so a later load can replay them while the ad stays
        // ready.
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
        // A normal close after showing is reported as didDismiss(true), which sets it apart from
        // the display failure below.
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
        // A failed display is still reported as a dismissal, with false, so the listener gets a
        // dismiss call whether the show worked or not.
        new Thread(() -> {
            if (eventListener != null)
                eventListener.didDismiss(false);
        }).start();
    }

}
