/*
 * Wraps a fixed 300x250 MAX ad view with the same lifecycle as the banner. createNew rebuilds the
 * view, and load optionally runs a single 300x250 DTB bid request before the first MAX load,
 * passing its response or error as a local extra parameter. MAX callbacks are forwarded to the
 * event listener on new threads. Auto-refresh is stopped when the view is created, and onShown and
 * onHidden are empty, so this class never restarts it.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type;

import android.app.Activity;
import android.graphics.Color;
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
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.unity3d.player.UnityPlayer;

/**
 * Acts as the MAX view's listener and revenue listener, so every MAX event for the current view is
 * handled here.
 */
public class MLADSMaxFloorMrec implements IMLADSAdView, MaxAdViewAdListener, MaxAdRevenueListener {

    private final String logTag = getClass().getSimpleName();

    private String adUnit;
    private String amazonSlot;
    /**
     * Set once and never cleared here, so at most one DTB request is made per instance.
     */
    private boolean didLoadAmazon;
    private MaxAdView adView;
    private IMLADSEventListener eventListener;

    public MLADSMaxFloorMrec(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void createNew(Activity activity) {
        // Destroys any earlier view first, so a second createNew does not leave the old one
        // attached or listening.
        destroy();
        if(activity != null)
        {
            if((adUnit != null) && !adUnit.isEmpty()) { //MREC ad
                setupMrecAd(activity);
            }
        }
    }

    @Override
    public void destroy() {
        if(adView != null)
        {
            adView.destroy();
            // Also detaches the destroyed view from its parent so the host layout stops holding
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
        // The DTB path runs only for a non-empty slot on the first load; otherwise MAX loads
        // directly, and nothing happens before createNew.
        if((amazonSlot != null) && !amazonSlot.isEmpty() && !didLoadAmazon) {
            DTBAdRequest loader = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));

            // The size is fixed to the MREC format, unlike the banner's height-based choice.
            loader.setSizes(new DTBAdSize(300, 250, amazonSlot));

            // Set before the asynchronous request, so a load during the pending bid goes straight
            // to adView.loadAd.
            didLoadAmazon = true;
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // A bid that returns after destroy finds adView null and is dropped without a
                    // MAX load.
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

    // MREC
    private void setupMrecAd(Activity activity) {
        //create the adview
        adView = new MaxAdView( adUnit, activity );
        adView.setListener(this);
        adView.setRevenueListener(this);

        // Pixel size comes from the fixed 300x250 dp; for example, density 3 gives 900x750 px.
        int widthPx = AppLovinSdkUtils.dpToPx( activity, 300 );
        int heightPx = AppLovinSdkUtils.dpToPx( activity, 250 );
        adView.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
        adView.setBackgroundColor(Color.TRANSPARENT);

        // Refresh is stopped right after creation, and nothing in this class starts it again.
        adView.setExtraParameter( "allow_pause_auto_refresh_immediately", "true" );
        adView.stopAutoRefresh();
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {

        // Only positive revenue is forwarded.
        if(ad.getRevenue() > 0) {

            new Thread(() -> {
                if(eventListener != null) {
                    // Micro-units: 0.0025 becomes 2500.0, then the int 2500.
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

        // Each event gets its own thread, so the listener runs off the SDK thread with no fixed
        // order between events.
        new Thread(() -> {
            if(eventListener != null) {
                // adView is read when the thread runs and can be null if destroy ran first.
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
                // False marks a view collapse rather than a full-screen dismissal.
                eventListener.didDismiss(false);
            }
        }).start();
    }

    @Override
    public void onAdDisplayFailed(final MaxAd maxAd, final MaxError error) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    public void onActivityResumed(Activity activity) { }

    @Override
    public void onShown() { }

    @Override
    public void onHidden() { }
}
