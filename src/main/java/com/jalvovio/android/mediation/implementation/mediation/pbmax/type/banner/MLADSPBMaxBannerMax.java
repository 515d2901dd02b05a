/*
 * Wraps one MAX adaptive banner view whose first load can be preceded by an Amazon bid request.
 * load either loads the MAX view directly or, on the first call with an Amazon slot set, fetches
 * an Amazon bid first. It then hands the response or error to the view as a local extra parameter
 * before loading. Load results update isLoaded, revenue and adapterName and are passed to the
 * callback, and revenue events are converted to micro-units.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.aps.ads.model.ApsAdNetwork;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxBannerMax implements MaxAdViewAdListener, MaxAdRevenueListener {

    // region Class

    private final String logTag = this.getClass().getSimpleName();

    // region Properties

    public boolean isLoaded;
    public double revenue;
    public String adapterName;

    public MaxAdView adView;

    public MLADSPBMaxBannerMaxCallback callback;

    /**
     * Adaptive height in dp, set in setupAd; it also selects the Amazon slot size.
     */
    private int adHeightInDp;

    /**
     * Set before the Amazon request is sent, so only the first load call with a slot goes through
     * Amazon; later calls load MAX directly.
     */
    private boolean didLoadAmazon;
    private String amazonSlot;

    // endregion

    // region Constructor

    public MLADSPBMaxBannerMax(Activity activity, String pbMaxAdUnit, String pbMaxAmazonSlot) {

        this.amazonSlot = pbMaxAmazonSlot;

        setupAd(activity, pbMaxAdUnit);
    }

    // endregion

    // region Public Methods

    public void load() {

        if (amazonSlot == null || amazonSlot.isEmpty() || didLoadAmazon)
            adView.loadAd();
        else {

            // The context comes from UnityPlayer.currentActivity, not from the Activity given to
            // the constructor.
            DTBAdRequest loader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));

            // A height of 90 dp or more requests the 728x90 size; anything lower requests 320x50.
            if (adHeightInDp >= 90)
                loader.setSizes(new DTBAdSize(728, 90, amazonSlot));
            else
                loader.setSizes(new DTBAdSize(320, 50, amazonSlot));

            didLoadAmazon = true;

            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {

                    // Either outcome still loads the MAX ad, with the Amazon result attached as a
                    // local extra parameter; the null check covers a destroy during the request.
                    if (adView != null) {
                        adView.setLocalExtraParameter("amazon_ad_error", adError);
                        adView.loadAd();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {

                    if (adView != null) {
                        adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                        adView.loadAd();
                    }
                }
            });
        }
    }

    public void onShow() {
        // isLoaded is cleared on show and becomes true again only with the next onAdLoaded;
        // auto-refresh runs only while the banner is visible.
        isLoaded = false;
        adView.setVisibility(View.VISIBLE);
        adView.startAutoRefresh();
    }

    public void onHidden() {
        adView.setVisibility(View.GONE);
        // Hiding also stops auto-refresh, with this extra parameter set just before the stop call.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();
    }

    public void destroy() {

        isLoaded = false;
        revenue = 0.0;

        // Listeners are detached before the view is destroyed, so no further callbacks reach this
        // object or its callback.
        if (adView != null) {
            adView.setRevenueListener(null);
            adView.setListener(null);
            adView.destroy();
            adView = null;
        }
    }

    // endregion

    // region Interface

    public interface MLADSPBMaxBannerMaxCallback {

        void onAdReceived();

        void onFailToLoad(String error);

        void onPaidEvent(long microUnits, String currencyCode, String network);
    }

    // endregion

    // region Private Methods

    private void setupAd(Activity activity, String pbMaxAdUnit) {

        // Get the adaptive banner height.
        adHeightInDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();

        // Convert the height to pixels.
        int heightInPx = AppLovinSdkUtils.dpToPx(activity, adHeightInDp);

        // Anchored adaptive configuration; the layout fills the width and fixes the height to the
        // adaptive height in pixels.
        MaxAdViewConfiguration adaptiveAdConfiguration = MaxAdViewConfiguration.builder()
                .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                .build();

        adView = new MaxAdView(pbMaxAdUnit, adaptiveAdConfiguration);
        adView.setListener(this);
        adView.setRevenueListener(this);
        adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightInPx));
        adView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onAdRevenuePaid(MaxAd maxAd) {

        if (maxAd.getRevenue() > 0 && callback != null) {
            // Revenue is multiplied by one million; for example 0.0025 becomes 2500 micro-units,
            // truncated to int and reported as USD.
            double microUnits = maxAd.getRevenue() * 1000000;
            String network = maxAd.getNetworkName();
            callback.onPaidEvent((int)microUnits, "USD", network);
        }
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {

        isLoaded = true;
        // Keeps the MAX-reported value for this fill until the next fill overwrites it, or a load
        // failure, display failure or destroy resets it to 0.0.
        revenue = maxAd.getRevenue();
        adapterName = maxAd.getNetworkName();

        if (callback != null) { callback.onAdReceived(); }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError maxError) {

        isLoaded = false;
        revenue = 0.0;

        if (callback != null) { callback.onFailToLoad(maxError.getMessage()); }
    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
        // Display failures clear the state without notifying the callback.
        isLoaded = false;
        revenue = 0.0;
    }

    @Override
    public void onAdClicked(MaxAd maxAd) { }

    @Override
    public void onAdCollapsed(MaxAd maxAd) { }

    @Override
    public void onAdDisplayed(MaxAd maxAd) { }

    @Override
    public void onAdExpanded(MaxAd maxAd) { }

    @Override
    public void onAdHidden(MaxAd maxAd) { }

    // endregion
}
