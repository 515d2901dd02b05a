/*
 * Wraps an AppLovin MAX interstitial as one handler in the max-floor waterfall and passes load,
 * show, click and revenue events to the registered callback. initialize must run before any load,
 * because without an ad unit setupInterstitial creates nothing and the load returns silently.
 * registerCallback must also come first, or no events reach the caller. loadWithMinFloor creates
 * the MAX ad lazily, sets the floor extra, and may ask Amazon for a bid before it starts the MAX
 * load. The MAX listener methods then update isLoaded, isLoading and adValue, which show, destroy
 * and the getters read.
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
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinSdk;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorAdHandler;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorHandlerCallback;
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxFloorInterstitialHandlerApplovin implements IMLADSMaxFloorAdHandler, MaxAdListener, MaxAdRevenueListener {

    private final static String NETWORK_ID = "applovin";

    private String adUnit;

    /**
     * Null or empty skips the Amazon request, and the MAX ad loads directly.
     */
    private String amazonSlot;

    private String logTag;

    /**
     * Set by onAdLoaded and cleared by show, load failure, display failure and destroy.
     */
    private boolean isLoaded;

    private String adapterName;

    /**
     * Revenue that MAX reports for the loaded ad. It is zeroed on load failure, hide, display
     * failure and destroy.
     */
    private double adValue;

    private boolean isLoading;

    /**
     * Set after the first Amazon request and never reset, not even by destroy, so only the first
     * load through this handler carries an Amazon bid or error.
     */
    private boolean didLoadAmazon;

    private IMLADSMaxFloorHandlerCallback callback;

    /**
     * Created lazily and nulled by destroy. The Amazon callbacks and the posted show check it for
     * null because destroy can run before them.
     */
    private MaxInterstitialAd interstitialAd;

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
        // Cleared before the readiness check, so isLoaded is false after any show attempt, even
        // one that returns false.
        isLoaded = false;

        if (interstitialAd != null && interstitialAd.isReady()) {
            // The MAX show call runs on the UI thread, unless destroy cleared the ad first. Once it
            // is queued, the method returns true without waiting for the ad to display.
            activity.runOnUiThread(() -> { if (interstitialAd != null) interstitialAd.showAd(activity); });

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
        // With a null or empty ad unit no ad is created, and the call returns without notifying
        // the callback.
        if (interstitialAd == null) {
            setupInterstitial(activity);
            if (interstitialAd == null)
                return;
        }
        // An ad that is already ready is not reloaded; the else branch reports it as received
        // straight away.
        if (!interstitialAd.isReady()) {
            // This guard stops a second request while one is in flight. The flag is cleared by
            // the load-success and load-failure callbacks, and by destroy.
            if (isLoading)
                return;
            // Asks MAX not to retry on its own, so a failed load reaches onAdLoadFailed and the
            // waterfall can handle it.
            interstitialAd.setExtraParameter("disable_auto_retries", "true");
            // The floor extra is sent only when it is positive, and cleared otherwise, so load()
            // with 0.0 requests an ad with no floor.
            if (minFloor > 0) {
                // Concatenation uses Java's double text form; for example, 1.5 becomes "1.5".
                String minFloorString = minFloor + "";
                interstitialAd.setExtraParameter("jC7Fp", minFloorString);
            } else {
                interstitialAd.setExtraParameter("jC7Fp", null);
            }
            isLoading = true;
            // Mutes the whole SDK instance, not only this ad.
            AppLovinSdk.getInstance(activity).getSettings().setMuted(true);
            if (didLoadAmazon || amazonSlot == null || amazonSlot.isEmpty()) {
                interstitialAd.loadAd();
                return;
            }

            // The Amazon request uses the Unity player's current activity context, not the
            // activity passed in.
            DTBAdRequest adLoader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
            adLoader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlot));
            // Both Amazon outcomes are attached to the MAX ad as local extras, and then the MAX
            // load starts, so an Amazon failure never blocks the load.
            adLoader.loadAd(new DTBAdCallback() {

                @Override
                public void onFailure(AdError amazonError) {
                    if (interstitialAd != null) {
                        interstitialAd.setLocalExtraParameter("amazon_ad_error", amazonError);
                        interstitialAd.loadAd();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse amazonAd) {
                    if (interstitialAd != null) {
                        interstitialAd.setLocalExtraParameter("amazon_ad_response", amazonAd);
                        interstitialAd.loadAd();
                    }
                }
            });
            didLoadAmazon = true;
        } else {
            // Reached only for an ad that is already ready; no new request is made.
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
        if (interstitialAd != null) {
            // The next load builds a fresh MaxInterstitialAd through setupInterstitial.
            interstitialAd.destroy();
            interstitialAd = null;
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
        // For example, a revenue of 0.0025 gives 2.5.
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

    private void setupInterstitial(Activity activity) {
        if (adUnit == null || adUnit.isEmpty())
            return;

        interstitialAd = new MaxInterstitialAd(adUnit);
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);
    }

    // AppLovin MAX callbacks
    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Zero or negative revenue is not reported.
        if (ad.getRevenue() <= 0 || callback == null)
            return;

        // For example, 0.0015 becomes 1500 micros, and the cast below drops any fraction. The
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
        // Zeroed after the callback, so the callback can still read the shown ad's value during
        // onAdDismissed.
        adValue = 0;
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (callback != null) {
            callback.onAdClicked(this);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError maxError) {
        // A display failure is reported as a dismissal, the same event a normal close gives.
        // isLoading is left unchanged.
        isLoaded = false;
        adValue = 0;

        if (callback != null) {
            callback.onAdDismissed(this);
        }
    }
}
