/*
 * Drives an AppLovin MAX rewarded ad as one waterfall handler and passes load, show, click, reward
 * and revenue events to the registered callback. initialize must come first, since setupRewarded
 * does nothing without an ad unit. loadWithMinFloor gets the MAX ad, sets the floor extra, and
 * either loads directly or first asks Amazon for a video bid and hands the result to MAX. The MAX
 * listener methods update isLoaded, isLoading and adValue, which show, destroy and the getters
 * read. The reward reaches the caller only through onUserRewarded.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation;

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
import com.applovin.sdk.AppLovinSdk;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorAdHandler;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorHandlerCallback;
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxFloorRewardedHandlerApplovin implements IMLADSMaxFloorAdHandler, MaxRewardedAdListener, MaxAdRevenueListener {

    private final static String NETWORK_ID = "applovin";

    private String adUnit;

    /**
     * Null or empty means the rewarded ad loads without an Amazon request.
     */
    private String amazonSlot;

    private String logTag;

    private boolean isLoaded;

    private String adapterName;

    private double adValue;

    private boolean isLoading;

    /**
     * Set once the Amazon request is sent and never cleared, even by destroy, so only the first
     * load through this handler includes Amazon.
     */
    private boolean didLoadAmazon;

    private IMLADSMaxFloorHandlerCallback callback;

    /**
     * Obtained through MaxRewardedAd.getInstance for the ad unit. destroy nulls it, and the next
     * load obtains it again.
     */
    private MaxRewardedAd rewardedAd;

    @Override
    public String getNetworkId() {
        return NETWORK_ID;
    }

    @Override
    public void initialize(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;

        this.amazonSlot = amazonSlot;

        logTag = getClass().getSimpleName() + "(" + adUnit + ")";
    }

    @Override
    public boolean show(Activity activity) {
        isLoaded = false;

        // Without a ready ad nothing is posted, and false tells the caller the show did not start.
        if (rewardedAd != null && rewardedAd.isReady()) {
            // destroy may clear the ad before the posted show runs
            activity.runOnUiThread(() -> { if (rewardedAd != null) rewardedAd.showAd(activity); });

            return true;
        }

        return false;
    }

    @Override
    public void load(Activity activity) {
        loadWithMinFloor(activity, 0.0);
    }

    @Override
    public void loadWithMinFloor(Activity activity, double minFloor) {
        if (rewardedAd == null) {
            setupRewarded(activity);
            if (rewardedAd == null)
                return;
        }
        // A ready ad skips loading and is reported as received at once in the else branch.
        if (!rewardedAd.isReady()) {
            // This stops overlapping requests. The flag is cleared in the load-success and
            // load-failure callbacks, and in destroy.
            if (isLoading)
                return;
            rewardedAd.setExtraParameter("disable_auto_retries", "true");
            // The floor extra is added only for a positive floor, and cleared otherwise, so load()
            // with 0.0 requests an ad with no floor.
            if (minFloor > 0) {
                String minFloorString = minFloor + "";
                rewardedAd.setExtraParameter("jC7Fp", minFloorString);
            } else {
                rewardedAd.setExtraParameter("jC7Fp", null);
            }
            isLoading = true;
            AppLovinSdk.getInstance(activity).getSettings().setMuted(true);
            // Loads straight from MAX when Amazon was already used by this handler or no slot is
            // set.
            if (didLoadAmazon || amazonSlot == null || amazonSlot.isEmpty()) {
                rewardedAd.loadAd();
                return;
            }

            DTBAdRequest adLoader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
            // Amazon is asked for a 320 by 480 video slot.
            adLoader.setSizes(new DTBAdSize.DTBVideo(320, 480, amazonSlot));
            // Each Amazon outcome is stored as a local extra before the MAX load starts, so MAX
            // loads whether the bid succeeds or fails.
            adLoader.loadAd(new DTBAdCallback() {

                @Override
                public void onFailure(AdError amazonError) {
                    if (rewardedAd != null) {
                        rewardedAd.setLocalExtraParameter("amazon_ad_error", amazonError);
                        rewardedAd.loadAd();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse amazonAd) {
                    if (rewardedAd != null) {
                        rewardedAd.setLocalExtraParameter("amazon_ad_response", amazonAd);
                        rewardedAd.loadAd();
                    }
                }
            });
            didLoadAmazon = true;
        } else {
            if (callback != null) {
                callback.onAdReceived(this);
            }
        }
    }

    @Override
    public void destroy() {
        isLoaded = false;
        isLoading = false;
        adValue = 0;
        if (rewardedAd != null) {
            // The next load gets the ad again through setupRewarded.
            rewardedAd.destroy();
            rewardedAd = null;
        }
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
        // For example, a revenue of 0.004 gives 4.0.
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

    private void setupRewarded(Activity activity) {
        if (adUnit == null || adUnit.isEmpty())
            return;

        rewardedAd = MaxRewardedAd.getInstance(adUnit);
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
    }

    // AppLovin MAX callbacks
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        if (ad.getRevenue() <= 0 || callback == null)
            return;

        // For example, 0.02 becomes 20000 micros. The cast below drops any fraction, and the
        // currency is always sent as USD.
        double microsValue = ad.getRevenue() * 1000000d;

        String networkName = ad.getNetworkName();

        callback.onAdPaid(this, (int)microsValue, "USD", networkName);
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        isLoaded = true;
        isLoading = false;

        adapterName = ad.getNetworkName();

        adValue = ad.getRevenue();

        if (callback != null) {
            callback.onAdReceived(this);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {
        isLoaded = false;
        isLoading = false;
        adValue = 0;

        if (callback != null) {
            callback.onAdFailed(this, maxError.getMessage());
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (callback != null) {
            callback.onAdPresented(this);
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (callback != null) {
            callback.onAdDismissed(this);
        }
        // Zeroed after the callback, so onAdDismissed can still read the shown ad's value.
        adValue = 0;
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        // A display failure is reported as a dismissal. isLoading is not touched here.
        isLoaded = false;
        adValue = 0;

        if (callback != null) {
            callback.onAdDismissed(this);
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        if (callback != null) {
            callback.onRewardUser(this);
        }
    }
}
