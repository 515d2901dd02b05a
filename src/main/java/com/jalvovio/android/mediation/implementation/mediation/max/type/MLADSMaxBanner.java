package com.jalvovio.android.mediation.implementation.mediation.max.type;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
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
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

/**
 * Mediation implementation (AppLovin MAX) for Banner ads
 */
public class MLADSMaxBanner implements IMLADSAdView, MaxAdViewAdListener , MaxAdRevenueListener {

    // >------------------------>
    // >--> Constants and Fields

    private final String logTag = this.getClass().getSimpleName(); // Re-used opening name for logs
    /**
     * A null or empty id makes createNew return early, leaving adView null.
     */
    private String adUnit; // The ad unit id being used
    /**
     * An Amazon bid is requested only when this is non-empty, and at most once per instance.
     */
    private String amazonSlot; // The amazon slot uuid being used

    private IMLADSEventListener eventListener; // Object that we report all events to
    /**
     * This is null before createNew and after destroy.
     */
    private MaxAdView adView; // The banner ad to show
    /**
     * Set in setupBannerAd, and load uses it to choose the Amazon size. A value of 90 or more
     * picks 728 x 90, anything lower picks 320 x 50.
     */
    private int adHeightInDp; // Adaptive ad height in dp

    /**
     * Set before the first Amazon request is sent and never reset, not even by destroy or
     * createNew. Every later load skips bidding.
     */
    private boolean didLoadAmazon;

    // >--------------------->
    // >--> Class Constructor

    /**
     * MLADSMaxBanner constructor
     * Used to setup the id for the ad unit and the amazon bidding slot
     *
     * @param adUnit      id of the ad unit
     * @param amazonSlot  id of the bidding slot wanted
     */
    public MLADSMaxBanner(String adUnit, String amazonSlot) {

        // Save IDs
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    // >----------------------->
    // >--> Interface Override

    /**
     * Overrides setEventListener from IMLADSAdView
     *
     * @param eventListener     parameter of type IMLADSEventListener to be set as eventListener
     */
    @Override
    public void setEventListener(IMLADSEventListener eventListener) {

        // Save handler for events
        this.eventListener = eventListener;
    }

    /**
     * Overrides createNew from IMLADSAdView
     *
     * @param activity     must be of type Activity, which is used for the ad unit creation
     */
    @Override
    public void createNew(Activity activity) {

        // Make sure no ad is available
        destroy();

        // Verify objects
        if (activity == null || adUnit == null || adUnit.isEmpty())
            return;

        // Create and setup an ad view
        setupBannerAd(activity);
    }

    /**
     * Overrides destroy from IMLADSAdView
     */
    @Override
    public void destroy() {

        // Verify objects
        if (adView != null) {

            // Destroy the ad
            adView.destroy();

            // Remove from parent
            ViewParent parent = adView.getParent();

            // Verify parent type
            if (parent instanceof ViewGroup) {

                // Remove view on the parent
                ((ViewGroup) parent).removeView(adView);
            }

            // Clear ad
            adView = null;
        }
    }

    /**
     * Overrides load from IMLADSAdView
     */
    @Override
    public void load() {

        // The Amazon path needs a slot and no earlier attempt. Otherwise the ad view loads
        // directly.
        if (amazonSlot != null && !amazonSlot.isEmpty() && !didLoadAmazon) {

            // Generate request
            DTBAdRequest adRequest = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));

            // Add right size
            if (adHeightInDp >= 90)
                adRequest.setSizes(new DTBAdSize(728, 90, amazonSlot));
            else
                adRequest.setSizes(new DTBAdSize(320, 50, amazonSlot));

            // Set as already loaded
            didLoadAmazon = true;

            // Load and do the right call depending in result
            adRequest.loadAd(new DTBAdCallback() {

                // Called when the request didn't return any ad
                @Override
                public void onFailure(AdError adError) {

                    // Verify object
                    if (adView != null) {

                        // Set local parameter
                        adView.setLocalExtraParameter("amazon_ad_error", adError);

                        // If there was an error, continue to load ad, but with no bidding
                        adView.loadAd();
                    }
                }

                // Called when the request is successful
                @Override
                public void onSuccess(DTBAdResponse adResponse) {

                    // Verify object
                    if (adView != null) {

                        // Set local parameter
                        adView.setLocalExtraParameter("amazon_ad_response", adResponse);

                        // Continue to load with bidding
                        adView.loadAd();
                    }
                }
            });

        } else if (adView != null) {

            // Load an ad without amazon slot; there is no view before createNew or after destroy
            adView.loadAd();
        }
    }

    /**
     * Overrides onShown from IMLADSAdView
     */
    @Override
    public void onShown() {

        // Verify objects
        if (adView == null)
            return;

        // Active and enable auto refresh
        adView.setVisibility(View.VISIBLE);
        // This reverses onHidden, making the view visible before refresh restarts.
        adView.startAutoRefresh();
    }

    /**
     * Overrides onHidden from IMLADSAdView
     */
    @Override
    public void onHidden() {

        // Verify objects
        if (adView == null)
            return;

        // Hide and disable auto refresh
        adView.setVisibility(View.GONE);
        // Set before stopAutoRefresh so that call sees the parameter.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        // While hidden, the banner stops refreshing until onShown starts it again.
        adView.stopAutoRefresh();
    }

    /**
     * Overrides onActivityPaused from IMLADSAdView
     */
    @Override
    public void onActivityPaused(Activity activity) { }

    /**
     * Overrides onActivityResumed from IMLADSAdView
     */
    @Override
    public void onActivityResumed(Activity activity) { }

    // >----------------------->
    // >--> Interface Override (MaxAdViewAdListener)

    /**
      * Called when the ad is clicked
      */
    @Override
    public void onAdClicked(MaxAd ad) { }

    /**
     * Called when an ad view fails to display
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) { }

    /**
     * Called when an ad view is displayed
     */
    @Override
    public void onAdDisplayed(MaxAd ad) { }

    /**
     * Called when an ad view is hidden
     */
    @Override
    public void onAdHidden(MaxAd ad) { }

    // >----------------------->
    // >--> Interface Override (MaxAdRevenueListener)

    /**
     * Called when ad revenue has been paid
     */
    @Override
    public void onAdRevenuePaid(MaxAd ad)
    {
        // Verify revenue
        if (ad.getRevenue() > 0){

            // Report
            new Thread(() -> {

                // Verify eventListener
                if (eventListener != null) {

                    // Revenue is converted to micros. For example, 0.0015 USD × 1,000,000 = 1500.
                    double revenueMicros = ad.getRevenue() * 1000000d;
                    // The network name takes the place of the adapter class name sent by the AdMob
                    // classes.
                    String networkName = ad.getNetworkName();
                    // The cast drops fractional micros, and values above about 2147 USD clamp to
                    // Integer.MAX_VALUE. The currency is always "USD" here.
                    eventListener.onPaidEvent((int)revenueMicros, "USD", networkName);
                }

            }).start();
        }
    }

    // >-------------------------->
    // >--> Internal Logic Helpers

    /**
     * Creates a new Banner ad
     * Setups the ad and listener needed
     */
    private void setupBannerAd(Activity activity) {

        // Calculate ad height
        AppLovinSdkUtils.Size adaptiveAdSize = MaxAdFormat.BANNER.getAdaptiveSize(activity);
        // This is stored so that load can pick the Amazon ad size later, which means load relies
        // on createNew running first.
        adHeightInDp = adaptiveAdSize.getHeight();
        // For example, 50 dp at density 2.0 gives 100 px.
        int adHeightInPixels = AppLovinSdkUtils.dpToPx(activity, adHeightInDp);

        // Create configuration
        MaxAdViewConfiguration.Builder maxAdViewConfiguration = MaxAdViewConfiguration.builder();
        // An ANCHORED adaptive type matches the height taken from getAdaptiveSize above.
        maxAdViewConfiguration.setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED);

        // Create ad view from the given configuration
        adView = new MaxAdView(adUnit, maxAdViewConfiguration.build());
        // This object is its own ad listener, so onAdLoaded and the other callbacks below receive
        // the view's events.
        adView.setListener(this);
        // Revenue reaches onAdRevenuePaid, which skips values of 0 or less.
        adView.setRevenueListener(this);

        // Use full width and the adaptive height
        FrameLayout.LayoutParams adViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeightInPixels);
        // The width fills the parent, and the height is fixed at the adaptive pixel height
        // computed above.
        adView.setLayoutParams(adViewLayoutParams);

        // Make background transparent
        adView.setBackgroundColor(Color.TRANSPARENT);
    }

    // >--------------------------->
    // >--> Events Implementation (MaxAdListener)

    /**
     * Called when the ad loaded successfully
     */
    @Override
    public void onAdLoaded(MaxAd ad) {

        // Report
        new Thread(() -> {

            // Verify eventListener
            if (eventListener != null)
                eventListener.didLoad(ad.getNetworkName(), (float)ad.getRevenue(), adView);

        }).start();
    }

    /**
     * Called when the ad failed to load
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {

        // Report
        new Thread(() -> {

            // Verify eventListener
            if (eventListener != null)
                eventListener.didFailToLoad(error.getMessage());

        }).start();
    }

    /**
     * Called when the ad will be expanded
     */
    @Override
    public void onAdExpanded(MaxAd ad)
    {
        // Report
        new Thread(() -> {

            // Verify eventListener
            if (eventListener != null)
                eventListener.willPresent();

        }).start();
    }

    /**
     * Called when an expanded ad view has collapsed
     */
    @Override
    public void onAdCollapsed(MaxAd ad)
    {
        // Report
        new Thread(() -> {

            // Verify eventListener
            if (eventListener != null)
                eventListener.didDismiss(false);

        }).start();
    }
}
