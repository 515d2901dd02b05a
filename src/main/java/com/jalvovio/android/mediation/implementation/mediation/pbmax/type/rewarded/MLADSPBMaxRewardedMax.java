/*
 * Wraps one AppLovin MAX rewarded ad for a fixed ad unit and, on the first load only, asks Amazon
 * for a video bid first. load() creates the MAX instance on first use, then either sends the
 * Amazon request and passes its response or error to MAX as a local extra before loading, or loads
 * directly; an ad that is already ready is reported at once. The class is its own MAX listener and
 * turns load, display, hide, reward and revenue events into callback calls while updating isLoaded
 * and revenue.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded;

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
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxRewardedMax implements MaxRewardedAdListener, MaxAdRevenueListener {

    private final String logTag = this.getClass().getSimpleName();
    public boolean isLoaded;
    public double revenue;
    public String adapterName;
    public MLADSPBMaxRewardedMaxCallback callback;
    private MaxRewardedAd rewardedAd;
    private String adUnit;
    private String amazonSlot;
    /**
     * Set once the Amazon request is sent, so only the first load goes through Amazon; destroy
     * leaves it set.
     */
    private boolean didLoadAmazon;

    public MLADSPBMaxRewardedMax(String adUnit, String amazonSlot) {

        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    public boolean show(Activity activity) {

        // Cleared before the check, so a failed show also marks the ad as not loaded; true only
        // means display was posted.
        isLoaded = false;
        if (rewardedAd == null || !rewardedAd.isReady()) return false;

        // destroy may clear the ad before the posted show runs
        activity.runOnUiThread(() -> { if (rewardedAd != null) rewardedAd.showAd(activity); });

        return true;
    }

    public void load(Activity activity) {

        if (rewardedAd == null) {
            setupRewarded(activity);
        }
        // Without an ad unit there is no ad, and nothing is loaded
        if (rewardedAd == null) {
            return;
        }

        if (!rewardedAd.isReady()) {
            if (!didLoadAmazon && amazonSlot != null && !amazonSlot.isEmpty()) {

                // Built from UnityPlayer.currentActivity's application context, not from the
                // activity passed in.
                DTBAdRequest adLoader = new DTBAdRequest(
                        UnityPlayer.currentActivity.getApplicationContext(),
                        new DTBAdNetworkInfo(ApsAdNetwork.MAX));

                adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, amazonSlot));
                adLoader.loadAd(new DTBAdCallback() {

                    @Override
                    public void onFailure(AdError error) {
                        // MAX loads whether the bid fails or succeeds; a failure is passed on as
                        // the amazon_ad_error extra.
                        if (rewardedAd != null) {
                            rewardedAd.setLocalExtraParameter("amazon_ad_error", error);
                            rewardedAd.loadAd();
                        }
                    }

                    @Override
                    public void onSuccess(DTBAdResponse response) {
                        if (rewardedAd != null) {
                            rewardedAd.setLocalExtraParameter("amazon_ad_response", response);
                            rewardedAd.loadAd();
                        }
                    }
                });
                // Set as soon as the request is sent, before any response arrives.
                didLoadAmazon = true;
            } else {
                rewardedAd.loadAd();
            }
        } else {
            // A ready ad is reported again without reloading.
            if (callback != null) {
                callback.onAdReceived();
            }
        }
    }

    public void destroy() {
        isLoaded = false;
        revenue = 0;
        if (rewardedAd != null) {
            // After destroy, the next load builds a new instance through setupRewarded.
            rewardedAd.destroy();
            rewardedAd = null;
        }
    }

    private void setupRewarded(Activity activity) {

        // Without an ad unit, rewardedAd stays null and load returns early.
        if (adUnit == null || adUnit.isEmpty()) return;

        rewardedAd = MaxRewardedAd.getInstance(adUnit, activity.getApplicationContext());
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
    }

    /* Max Events */

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

        // The negated comparison also drops NaN revenue. Example: 0.0125 becomes 12500 micros,
        // always reported as USD.
        if (!(ad.getRevenue() > 0) || callback == null) return;

        int value = (int) (ad.getRevenue() * 1000000);
        String adapter = ad.getNetworkName();

        callback.onPaidEvent(value, "USD", adapter);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {

        isLoaded = true;
        adapterName = ad.getNetworkName();
        // Revenue here is MAX's estimate for the loaded ad.
        revenue = ad.getRevenue();
        if (callback != null) {
            callback.onAdReceived();
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (callback != null) {
            callback.onAdPresented();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (callback != null) {
            callback.onAdDismissed();
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        isLoaded = false;
        revenue = 0;
        if (callback != null) {
            callback.onFailToLoad(maxError.getMessage());
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        // A display failure is reported to the caller as a dismissal.
        isLoaded = false;
        revenue = 0;
        if (callback != null) {
            callback.onAdDismissed();
        }
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {

        if (callback != null) {
            callback.onRewardUser();
        }
    }

    /* Callback Interface */

    public interface MLADSPBMaxRewardedMaxCallback {

        void onAdReceived();

        void onFailToLoad(String error);

        void onAdPresented();

        void onAdDismissed();

        void onRewardUser();

        /**
         * Value is in micros of the currency code.
         */
        void onPaidEvent(long value, String currencyCode, String adapterName);
    }

}
