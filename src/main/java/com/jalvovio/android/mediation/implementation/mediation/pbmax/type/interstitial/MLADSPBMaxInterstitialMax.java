/*
 * Wraps one AppLovin MAX interstitial ad unit, optionally preceded by a single Amazon APS bid
 * whose response or error is attached to the MAX ad before it loads. The class registers itself as
 * the MAX ad and revenue listener. It turns those events into the isLoaded, revenue and
 * adapterName fields and into calls on the caller's callback. load creates the MAX ad lazily,
 * destroy releases it, and show posts display to the UI thread.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial;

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
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxInterstitialMax implements MaxAdListener, MaxAdRevenueListener {
    private final String logTag = getClass().getSimpleName();

    public MLADSPBMaxInterstitialMaxCallback callback;
    public boolean isLoaded;
    public double revenue;
    public String adapterName;

    private MaxInterstitialAd interstitialAd;

    private String adUnit;
    private String amazonSlot;

    /**
     * Set as soon as the APS request is sent, so only the first load with a slot bids; later loads
     * call loadAd directly, even while that bid is pending.
     */
    private boolean didLoadAmazon;

    public MLADSPBMaxInterstitialMax(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    /**
     * Clears isLoaded first; returns true only when MAX reports the ad ready and the show has been
     * posted.
     */
    public boolean show(Activity activity) {
        isLoaded = false;
        if (interstitialAd != null && interstitialAd.isReady()) {
            // destroy may clear the ad before the posted show runs
            activity.runOnUiThread(() -> { if (interstitialAd != null) interstitialAd.showAd(activity); });
            return true;
        }

        return false;
    }

    public void load(Activity activity) {

        // Created on first use; setupInterstitial leaves it null when adUnit is null or empty.
        if (interstitialAd == null) {
            setupInterstitial(activity);
        }
        // Without an ad unit there is no ad, and nothing is loaded
        if (interstitialAd == null) {
            return;
        }

        if (!interstitialAd.isReady()) {
            if (!didLoadAmazon && this.amazonSlot != null && !this.amazonSlot.isEmpty()) {
                // The bid request takes its context from the Unity player's current activity, not
                // from the activity passed in.
                DTBAdRequest adRequest = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
                adRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
                adRequest.loadAd(new DTBAdCallback() {
                    @Override
                    public void onFailure(AdError adError) {
                        // Either outcome continues to the MAX load, passing the error or response
                        // as a local extra parameter; the null check covers a destroy during the
                        // bid.
                        if (interstitialAd != null) {
                            interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                            interstitialAd.loadAd();
                        }
                    }

                    @Override
                    public void onSuccess(DTBAdResponse adResponse) {
                        if (interstitialAd != null) {
                            interstitialAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                            interstitialAd.loadAd();
                        }
                    }
                });

                didLoadAmazon = true;
            } else {
                interstitialAd.loadAd();
            }
        } else {
            // An ad that is already ready is reported at once without a new request.
            if (callback != null) {
                callback.onAdReceived();
            }
        }
    }

    /**
     * A later load builds a new MAX ad, but didLoadAmazon stays set, so no APS bid is sent again.
     */
    public void destroy() {
        isLoaded = false;
        revenue = 0.0;
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }

    private void setupInterstitial(Activity activity) {
        if (adUnit != null && !adUnit.isEmpty()) {
            interstitialAd = new MaxInterstitialAd(adUnit, activity.getApplicationContext());
            interstitialAd.setListener(this);
            interstitialAd.setRevenueListener(this);
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        if (ad.getRevenue() > 0.0 && callback != null) {
            double revenueMicros = ad.getRevenue() * 1000000.0;
            String networkName = ad.getNetworkName();

            callback.onPaidEvent((int) revenueMicros, "USD", networkName);
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        isLoaded = true;
        adapterName = ad.getNetworkName();
        revenue = ad.getRevenue();
        if (callback != null) {
            callback.onAdReceived();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        isLoaded = false;
        revenue = 0.0;
        if (callback != null) {
            callback.onFailToLoad(maxError.getMessage());
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (callback != null) {
            callback.onAdPresented();
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (callback != null) {
            callback.onAdDismissed();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        isLoaded = false;
        revenue = 0.0;
        if (callback != null) {
            callback.onAdDismissed();
        }
    }

    public interface MLADSPBMaxInterstitialMaxCallback {
        void onAdReceived();
        void onFailToLoad(String error);
        void onPaidEvent(long valueMicros, String currencyCode, String adapter);
        void onAdPresented();
        void onAdDismissed();
    }

}
