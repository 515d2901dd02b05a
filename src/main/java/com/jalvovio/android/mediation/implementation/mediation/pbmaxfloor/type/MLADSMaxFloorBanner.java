/*
 * Wraps a MAX adaptive banner view for the host event listener. When an Amazon slot is set, it
 * runs one DTB bid request before the first MAX load. createNew tears down any previous view and
 * builds a full-width view whose height comes from the adaptive banner size. load then either
 * waits for the DTB callback, which attaches the bid response or error as a local extra parameter
 * before calling loadAd, or calls loadAd directly. MAX load, revenue and expand/collapse callbacks
 * come back to this object and are forwarded to the event listener on new threads, while onShown
 * and onHidden toggle visibility and auto-refresh.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type;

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
 * Acts as the MAX view's own ad and revenue listener, so every MAX event for the current adView is
 * handled here.
 */
public class MLADSMaxFloorBanner implements IMLADSAdView, MaxAdViewAdListener, MaxAdRevenueListener {

    private final String logTag = getClass().getSimpleName();

    private String adUnit;
    private String amazonSlot;
    /**
     * Written by setupBannerAd and read by load to choose the DTB size; stays 0 until createNew
     * has built a view, which selects the 320x50 size.
     */
    private int adHeightInDp;
    /**
     * Set once and never cleared in this class, so the DTB request runs at most once per instance
     * and later loads call MAX directly.
     */
    private boolean didLoadAmazon;
    private MaxAdView adView;
    private IMLADSEventListener eventListener;

    public MLADSMaxFloorBanner(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void createNew(Activity activity) {
        // Tears down any earlier view first, so repeated createNew calls never leave an old view
        // attached to the layout or wired to this listener.
        destroy();
        if (activity != null) {
            if ((adUnit != null) && !adUnit.isEmpty()) { //banner ad
                setupBannerAd(activity);
            }
        }
    }

    @Override
    public void destroy() {
        if (adView != null)
        {
            adView.destroy();
            // The destroyed view is also detached from its parent so the host layout stops holding
            // it.
            ViewParent parent = adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(adView);
            }
            adView = null;
        }
    }

    @Override
    public void load() {
        // The DTB path runs only for a non-empty slot on the first load; otherwise MAX loads at
        // once, and nothing happens if createNew has not built a view.
        if((amazonSlot != null) && !amazonSlot.isEmpty() && !didLoadAmazon) {
            DTBAdRequest loader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));

            //leaderboard size for tall banners, standard banner size otherwise
            if (adHeightInDp >= 90) {
                // Example: an adaptive height of 90 dp selects 728x90, while 50 dp selects 320x50.
                loader.setSizes(new DTBAdSize(728, 90, amazonSlot));
            } else {
                loader.setSizes(new DTBAdSize(320, 50, amazonSlot));
            }

            // Set before the asynchronous request, so a second load while the bid is pending skips
            // DTB and calls adView.loadAd immediately.
            didLoadAmazon = true;
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // If destroy ran before the bid returned, adView is null and the result is
                    // dropped with no MAX load.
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
        } else if (adView != null) {
            adView.loadAd();
        }
    }

    public void onShown() {
        if (adView != null) {
            adView.setVisibility(View.VISIBLE);
            // Restarts the refresh that onHidden stopped.
            adView.startAutoRefresh();
        }
    }

    public void onHidden() {
        if (adView != null) {
            adView.setVisibility(View.GONE);
            adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            adView.stopAutoRefresh();
        }
    }

    // Banner
    private void setupBannerAd(Activity activity) {
        //create the adview

        //adaptive banner height in dp
        adHeightInDp = MaxAdFormat.BANNER.getAdaptiveSize(activity).getHeight();
        // Converts the adaptive dp height to pixels for the layout params; for example, 50 dp at
        // density 2 gives 100 px.
        int adHeightPx = AppLovinSdkUtils.dpToPx(activity, adHeightInDp);

        // The ANCHORED adaptive type matches the adaptive banner height measured above.
        MaxAdViewConfiguration adViewConfig = MaxAdViewConfiguration.builder()
                        .setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                        .build();

        adView = new MaxAdView(adUnit, adViewConfig);
        adView.setListener(this);
        adView.setRevenueListener(this);

        //Fullwidth
        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adHeightPx));

        adView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

        // Events with zero or negative revenue are not forwarded.
        if(ad.getRevenue() > 0) {

            new Thread(() -> {
                if(eventListener != null) {
                    // Converts to micro-units; for example, 0.0025 becomes 2500.0 and is then
                    // truncated to the int 2500.
                    double revenueMicro = (ad.getRevenue()*1000000);
                    String sourceName = ad.getNetworkName();
                    String currencyCode = "USD";
                    eventListener.onPaidEvent((int)revenueMicro,currencyCode,sourceName);
                }
            }).start();
        }
    }

    /***   MAX Ad Listener  **/
    @Override
    public void onAdLoaded(final MaxAd maxAd) {

        // Each event starts its own thread, so the listener runs off the SDK callback thread and
        // the order between separate events is not fixed.
        new Thread(() -> {
            if(eventListener != null) {
                // adView is read when the thread runs, so it is null if destroy ran in between.
                eventListener.didLoad(maxAd.getNetworkName(), (float)maxAd.getRevenue(), adView);
            }
        }).start();
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {

        new Thread(() -> {
            if(eventListener != null) {
                eventListener.didFailToLoad(error.getMessage());
            }
        }).start();
    }

    @Override
    public void onAdDisplayed(final MaxAd maxAd) { }

    @Override
    public void onAdHidden(final MaxAd maxAd) { }

    @Override
    public void onAdClicked(final MaxAd maxAd) { }

    /***   MAX Ad view Listener  **/
    @Override
    public void onAdExpanded(final MaxAd maxAd) {

        new Thread(() -> {
            if(eventListener != null) {
                eventListener.willPresent();
            }
        }).start();
    }

    @Override
    public void onAdCollapsed(final MaxAd maxAd) {

        new Thread(() -> {
            if(eventListener != null) {
                // Passes false for a collapsed banner, whereas the interstitial reports true for
                // its dismissals.
                eventListener.didDismiss(false);
            }
        }).start();
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    public void onActivityResumed(Activity activity) { }
}
