package com.jalvovio.android.mediation.implementation.mediation.admob.type;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * Mediation implementation (AdMob) for MREC ads
 */
public class MLADSAdmobMrec implements IMLADSAdView {

    // >------------------------>
    // >--> Constants and Fields

    private final String logTag = this.getClass().getSimpleName(); // Re-used opening name for logs
    /**
     * A null or empty id makes createNew return without building an ad view, so load and the other
     * calls then do nothing.
     */
    private String adUnit; // The ad unit id being used
    /**
     * Null or empty means no Amazon bid is attached and load sends a plain request.
     */
    private String amazonSlot; // The amazon slot uuid being used

    /**
     * Every callback reads this field when its thread runs, so a listener set after creation still
     * gets later events.
     */
    private IMLADSEventListener eventListener; // Object that we report all events to
    /**
     * This is null before createNew succeeds and after destroy. Every public method except
     * createNew checks it before use.
     */
    private AdView adView; // The mrec ad to show

    // >--------------------->
    // >--> Class Constructor

    /**
     * MLADSAdmobMrec constructor
     * Used to setup the id for the ad unit and the amazon bidding slot
     *
     * @param adUnit      id of the ad unit
     * @param amazonSlot  id of the bidding slot wanted
     */
    public MLADSAdmobMrec(String adUnit, String amazonSlot) {

        // Save IDs
        this.adUnit = adUnit;
        // Neither id is checked here. createNew checks adUnit, and load checks amazonSlot.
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
        setupMrecAd(activity);
        // This must follow setupMrecAd because it uses adView directly. The null checks above
        // ensure adView exists at this point.
        setupPaidEventHandler();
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
            if (parent instanceof ViewGroup)
                ((ViewGroup) parent).removeView(adView);

            // Clear ad
            adView = null;
        }
    }

    /**
     * Overrides load from IMLADSAdView
     */
    @Override
    public void load() {

        // Verify objects
        if (adView == null)
            return;

        // Create a ad request builder
        AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

        // Verify if a bidding slot was provided, and add it if so
        if (amazonSlot != null && !amazonSlot.isEmpty()) {

            // Add user bidding slot
            Bundle adRequestBundle = DTBAdUtil.createAdMobBannerRequestBundle(amazonSlot, 300, 250);
            // The extras are keyed by the Amazon adapter class, so only that adapter receives the
            // bid bundle. The 300 x 250 size passed above matches AdSize.MEDIUM_RECTANGLE.
            adRequestBuilder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, adRequestBundle);
        }

        // Generate request from builder
        AdRequest adRequest = adRequestBuilder.build();

        // Load an ad
        adView.loadAd(adRequest);

    }

    /**
     * Overrides onShown from IMLADSAdView
     */
    @Override
    public void onShown() {

        // Verify objects
        if (adView == null)
            return;

        // Enable the ad
        adView.resume();
    }

    /**
     * Overrides onHidden from IMLADSAdView
     */
    @Override
    public void onHidden() {

        // Verify objects
        if (adView == null)
            return;

        // Disable the ad
        adView.pause();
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

    // >-------------------------->
    // >--> Internal Logic Helpers

    /**
     * Creates a new MREC ad
     * Setups the ad and listener needed
     */
    private void setupMrecAd(Activity activity) {

        // Reset ad view with the activity context
        adView = new AdView(activity);

        // Setup ad
        adView.setBackgroundColor(Color.TRANSPARENT);
        // The unit id and size must be set before loadAd is called.
        adView.setAdUnitId(adUnit);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        // This keeps the ad's child views from taking focus.
        adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Each callback hands off to a new thread, so listener code never runs on the thread that
        // delivered the event. Two events may therefore reach the listener in any order.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {

            // Called when the ad has loaded
            @Override
            public void onAdLoaded() {

                // The revenue reported here is always 0. Actual amounts arrive only through
                // onPaidEvent.
                new Thread(() -> {

                    // Verify event listener
                    if (eventListener != null) {

                        // Any exception thrown by the listener is printed and dropped, so it ends
                        // only this thread.
                        try {

                            // Initialize adapter name
                            String adapterClassName = "";

                            // Get response info from ad view
                            if (adView.getResponseInfo() != null)
                                adapterClassName = adView.getResponseInfo().getMediationAdapterClassName();

                            // Propagate
                            eventListener.didLoad(adapterClassName, 0f, adView);

                        } catch (Exception e) {

                            // Report exception
                            e.printStackTrace();
                        }
                    }

                }).start();
            }

            // Called when the ad fails to load
            @Override
            public void onAdFailedToLoad(com.google.android.gms.ads.LoadAdError loadAdError) {

                // Only the error message is passed on. The error code and domain are not reported.
                new Thread(() -> {

                    // Verify event listener
                    if (eventListener != null)
                        eventListener.didFailToLoad(loadAdError.getMessage());

                }).start();
            }

            // Called when the ad is closed
            @Override
            public void onAdClosed() {

                // MREC closes are always reported with false.
                new Thread(() -> {

                    // Verify event listener
                    if (eventListener != null)
                        eventListener.didDismiss(false);

                }).start();
            }

            // Called when the ad will be open
            @Override
            public void onAdOpened() {

                // This fires when the ad opens content, not when the view first appears.
                new Thread(() -> {

                    // Verify event listener
                    if (eventListener != null)
                        eventListener.willPresent();

                }).start();
            }
        });
    }

    /**
     * Setups the ad unit that will report Paid Events
     */
    private void setupPaidEventHandler() {

        // The view that pays, kept for the thread below, since destroy or createNew may clear the
        // field first
        AdView paidAdView = adView;

        // Report paid events from the ad view
        paidAdView.setOnPaidEventListener(adValue -> {

            // The adapter name is read when this thread runs, not when the event fired. It is ""
            // if the ad view has no response info.
            new Thread(() -> {

                // Verify event listener
                if (eventListener != null) {

                    // Initialize adapter name
                    String adapterClassName = "";

                    // Get response info from ad view
                    if (paidAdView.getResponseInfo() != null)
                        adapterClassName = paidAdView.getResponseInfo().getMediationAdapterClassName();

                    // Report
                    eventListener.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), adapterClassName);
                }

            }).start();
        });
    }
}
