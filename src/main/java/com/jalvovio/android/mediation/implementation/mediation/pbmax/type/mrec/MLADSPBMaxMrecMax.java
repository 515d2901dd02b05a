/*
 * Wraps one MAX medium-rectangle view of 300 by 250 dp whose auto-refresh is stopped, so every
 * load is explicit. On the first load with a non-empty Amazon slot, it requests an Amazon bid
 * first and passes the response or error to the view as a local extra parameter before loading.
 * Later loads, and loads with no slot, go straight to the view. The class listens to its own view
 * for load and revenue events, updates isLoaded, revenue and adapterName, and forwards the events
 * to the callback.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec;

import android.app.Activity;
import android.graphics.Color;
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
import com.unity3d.player.UnityPlayer;

public class MLADSPBMaxMrecMax implements MaxAdViewAdListener, MaxAdRevenueListener {
    private final String logTag = getClass().getSimpleName();
    
    public MaxAdView adView;
    private String amazonSlot;
    /**
     * Set before the bid request is sent, so only the first load goes through Amazon.
     */
    private boolean didLoadAmazon;

    public boolean isLoaded;
    public double revenue;
    public String adapterName;

    public MLADSPBMaxMrecMaxCallback callback;

    public MLADSPBMaxMrecMax(Activity activity, String adUnitId, String amazonSlot)
    {
        this.amazonSlot = amazonSlot;

        setupAd(activity, adUnitId);
    }

    public void load()
    {
        boolean isAmazonAdSlotValid = amazonSlot != null && !amazonSlot.isEmpty();
        if (!isAmazonAdSlotValid || didLoadAmazon)
        {
            adView.loadAd();
            return;
        }

        // Context comes from the Unity player's current activity, not from the constructor's
        // activity.
        var context = UnityPlayer.currentActivity.getApplicationContext();
        var dtbAdNetworkInfo = new DTBAdNetworkInfo(ApsAdNetwork.MAX);
        var dtbAdRequest = new DTBAdRequest(context, dtbAdNetworkInfo);

        // The bid size matches the view's 300 by 250 size.
        dtbAdRequest.setSizes(new DTBAdSize(300, 250, amazonSlot));
        didLoadAmazon = true;

        dtbAdRequest.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                if (adView != null)
                {
                    // On failure the error is attached and the view still loads, so MAX runs its
                    // auction either way.
                    adView.setLocalExtraParameter("amazon_ad_error", adError);
                    adView.loadAd();
                }
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                // The null check covers a destroy call made before the bid returns.
                if (adView != null)
                {
                    adView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    adView.loadAd();
                }
            }
        });
    }
    
    public void destroy()
    {
        isLoaded = false;
        revenue = 0;

        if (adView != null) {
            // Listeners are cleared before destroying, so no callback reaches this object
            // afterwards.
            adView.setRevenueListener(null);
            adView.setListener(null);
            adView.destroy();
            adView = null;
        }
    }

    private void setupAd(Activity activity, String adUnitId)
    {
        adView = new MaxAdView(adUnitId, activity);
        adView.setListener(this);
        adView.setRevenueListener(this);

        int width = AppLovinSdkUtils.dpToPx(activity, 300);
        int height = AppLovinSdkUtils.dpToPx(activity, 250);
        adView.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        adView.setBackgroundColor(Color.TRANSPARENT);
        // This extra parameter and the stopAutoRefresh call keep the view from refreshing on its
        // own.
        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        adView.stopAutoRefresh();    
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        var paidRevenue = ad.getRevenue();
        // Zero, negative and NaN revenue are not reported.
        if (!(paidRevenue > 0)) return;

        if (callback != null) {
            // Revenue arrives in dollars. Example: 0.0025 becomes 2500 micros, sent with the
            // currency code fixed to USD.
            var revenueMicros = (ad.getRevenue() * 1e6);
            var adSourceName = ad.getNetworkName();

            callback.onPaidEvent((int) revenueMicros, "USD", adSourceName);
        }
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        isLoaded = true;
        // Stores the revenue MAX reports for the loaded ad.
        revenue = ad.getRevenue();
        adapterName = ad.getNetworkName();

        if (callback != null) callback.onAdReceived();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, final MaxError error) {
        isLoaded = false;
        revenue = 0;

        if (callback != null) callback.onFailToLoad(error.getMessage());
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, final MaxError error) {
        // A failed display clears the loaded state without calling the callback.
        isLoaded = false;
        revenue = 0;
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
    }
    @Override
    public void onAdDisplayed(final MaxAd ad) {}
    @Override
    public void onAdHidden(final MaxAd ad) {}
    @Override
    public void onAdExpanded(final MaxAd ad) {}
    @Override
    public void onAdCollapsed(final MaxAd ad) {}

    public interface MLADSPBMaxMrecMaxCallback {
        void onAdReceived();

        void onFailToLoad(String error);

        void onPaidEvent(long valueMicros, String currencyCode, String adapterClassName);
    }
}
