/*
 * Wraps an AppLovin MAX 300 by 250 dp banner view behind the app's ad-view interface. createNew
 * tears down any previous view and builds a new MaxAdView with auto refresh stopped. On the first
 * load with an Amazon slot set, a matching Amazon bid request is sent and the MAX load starts from
 * its callback; later loads call MAX directly. Load results, expansion and collapse go to the
 * event listener on fresh threads, and a successful load passes the view itself so the listener
 * can place it.
 */
package com.jalvovio.android.mediation.implementation.mediation.max.type;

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

public class MLADSMaxMrec implements IMLADSAdView, MaxAdViewAdListener, MaxAdRevenueListener {

    private final String logTag = getClass().getSimpleName();

    private MaxAdView adView;
    private IMLADSEventListener eventListener;

    private String adUnit;
    private String amazonSlot;
    /**
     * Neither destroy nor createNew resets this flag, so a recreated view loads straight from MAX
     * without a new Amazon request.
     */
    private boolean didLoadAmazon;

    public MLADSMaxMrec(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    @Override
    public void setEventListener(IMLADSEventListener listener) {
        eventListener = listener;
    }

    @Override
    public void createNew(final Activity activity) {
        // Destroying first means repeated createNew calls never leave an earlier view inside its
        // parent layout.
        destroy();

        // A null activity or an empty ad unit leaves adView null after the destroy above, so a
        // later load has no view to load into.
        if (activity != null) {
            if (adUnit != null && !adUnit.isEmpty()) {
                setupMrecAd(activity);
            }
        }
    }

    @Override
    public void destroy() {
        if (adView != null) {
            adView.destroy();
            // The parent is read after destroying the view. The view is detached from whatever
            // layout the listener added it to.
            ViewParent parentView = adView.getParent();

            if (parentView instanceof ViewGroup)
                ((ViewGroup) parentView).removeView(adView);

            adView = null;
        }
    }

    @Override
    public void load() {
        // This path has no isReady check, so every load after the first one calls adView.loadAd,
        // and only the first qualifying load asks Amazon.
        if (amazonSlot != null && !amazonSlot.isEmpty() && !didLoadAmazon) {
            DTBAdRequest amazonRequest = new DTBAdRequest(UnityPlayer.currentActivity.getApplicationContext(), new DTBAdNetworkInfo(ApsAdNetwork.MAX));
            // The 300 by 250 size matches the dp size given to the view in setupMrecAd.
            amazonRequest.setSizes(new DTBAdSize(300, 250, amazonSlot));
            // Set before the request is sent. A load made before the callback arrives goes
            // straight to MAX.
            didLoadAmazon = true;

            amazonRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // destroy or createNew may run before the callback. A null view drops the
                    // result, and a replaced view receives it instead.
                    if (adView != null) {
                        adView.setLocalExtraParameter("amazon_ad_error", adError);
                        adView.loadAd();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse adResponse) {
                    if (adView != null) {
                        adView.setLocalExtraParameter("amazon_ad_response", adResponse);
                        adView.loadAd();
                    }
                }
            });
        } else if (adView != null) {
            adView.loadAd();
        }
    }

    private void setupMrecAd(final Activity activity) {
        adView = new MaxAdView(adUnit, activity);
        adView.setListener(this);
        adView.setRevenueListener(this);

        // dpToPx converts dp to pixels; at a screen density of 2.0, 300 by 250 dp becomes 600 by
        // 500 px.
        int width = AppLovinSdkUtils.dpToPx(activity, 300);
        int height = AppLovinSdkUtils.dpToPx(activity, 250);
        adView.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        adView.setBackgroundColor(Color.TRANSPARENT);

        adView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
        // Nothing in this class restarts auto refresh, so new ads come from load calls.
        adView.stopAutoRefresh();
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Same conversion as the fullscreen types: 0.25 USD gives 250000 micros, and fractions of
        // a micro are truncated by the int cast.
        if (ad.getRevenue() > 0) new Thread(() -> {
            if (eventListener != null) {
                double revenueMicros = ad.getRevenue() * 1000000;
                String networkName = ad.getNetworkName();

                eventListener.onPaidEvent((int) revenueMicros, "USD", networkName);
            }
        }).start();
    }

    @Override
    public void onAdLoaded(final MaxAd maxAd) {
        // adView is read when the thread runs. If destroy or createNew ran in between, the
        // listener may receive null or a newer view.
        new Thread(() -> {
            if (eventListener != null)
                eventListener.didLoad(maxAd.getNetworkName(), (float) maxAd.getRevenue(), adView);
        }).start();
    }

    @Override
    public void onAdLoadFailed(String adUnitId, final MaxError maxError) {
        new Thread(() -> {
            if (eventListener != null)
                eventListener.didFailToLoad(maxError.getMessage());
        }).start();
    }

    /**
     * Display, hide, click and display-failure events are not passed on; only expansion and
     * collapse reach the listener.
     */
    @Override
    public void onAdDisplayed(MaxAd maxAd) {

    }

    @Override
    public void onAdHidden(MaxAd maxAd) {

    }

    @Override
    public void onAdClicked(MaxAd maxAd) {

    }

    @Override
    public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {

    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        new Thread(() -> {
            if (eventListener != null)
                eventListener.willPresent();
        }).start();
    }

    /**
     * A collapse is reported as didDismiss(false), matching the willPresent sent on expansion
     * above.
     */
    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        new Thread(() -> {
            if (eventListener != null)
                eventListener.didDismiss(false);
        }).start();
    }

    /**
     * The lifecycle and visibility hooks do nothing, so auto refresh stays stopped whatever the
     * activity state.
     */
    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onHidden() {

    }

    @Override
    public void onShown() {

    }
}
