/*
 * Serves one rewarded placement by pitting a reference ad (MLADSPBMaxRewardedMax, optionally with
 * an Amazon slot) against an AdMob floor-price waterfall (MLADSPBMaxRewardedAdmob). load builds
 * both objects together and loads the reference ad. When the reference ad arrives, its revenue
 * becomes the floor passed to the AdMob waterfall, and show plays whichever ad reports the higher
 * revenue. After an AdMob ad is dismissed, the waterfall is loaded again against the current
 * reference revenue. Listener notifications go out on new background threads, while paid events
 * are forwarded on the thread that reports them.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded.MLADSPBMaxRewardedAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded.MLADSPBMaxRewardedMax;

import java.util.ArrayList;

public class MLADSPBMaxRewarded implements IMLADSAdFullscreen {

    // region Class

    private final String logTag = this.getClass().getSimpleName();

    // region Properties

    private IMLADSEventListener eventListener;

    /**
     * Settings for the reference ad, and the ad itself; referenceAd being null is what tells load
     * to build both ads.
     */
    private String referenceAdUnit;
    private String referenceAmazonSlot;
    private MLADSPBMaxRewardedMax referenceAd;

    /**
     * Waterfall settings are kept so the AdMob object can be rebuilt from them after destroy;
     * admobAd is built from a copy of admobWaterfall.
     */
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private int waterfallNumTries;
    private double waterfallUpliftPercentage;
    private MLADSPBMaxRewardedAdmob admobAd;

    // endregion

    public MLADSPBMaxRewarded(String referenceAdUnit,
                              String referenceAmazonSlot,
                              ArrayList<MLADSWaterfallItem> admobWaterfall,
                              int waterfallNumTries,
                              double waterfallUpliftPercentage) {

        this.referenceAdUnit = referenceAdUnit;
        this.referenceAmazonSlot = referenceAmazonSlot;
        this.admobWaterfall = admobWaterfall;
        this.waterfallNumTries = waterfallNumTries;
        this.waterfallUpliftPercentage = waterfallUpliftPercentage;
    }

    // endregion

    // region Public Methods

    @Override
    public void setEventListener(IMLADSEventListener eventListener) { this.eventListener = eventListener; }

    /**
     * Releases both ads and nulls the fields, so show returns false afterwards and the next load
     * builds fresh ads with fresh callbacks.
     */
    @Override
    public void destroy() {

        if (referenceAd != null) {
            referenceAd.destroy();
            referenceAd = null;
        }

        if (admobAd != null) {
            admobAd.destroy();
            admobAd = null;
        }
    }

    @Override
    public void load(Activity activity) {

        // Both ads are built together only on the first load or after destroy; later calls reuse
        // them, so their callbacks keep the Activity given to that first call.
        if (referenceAd == null) {

            createReferenceAd(activity);
            createAdmobWaterfall(activity);
        }

        // Load reference ad to get minimum floor price for the waterfall
        if (referenceAd != null) { referenceAd.load(activity); }
    }

    /**
     * Picks the ad by comparing revenue; for example reference 0.8 against AdMob 1.2 shows AdMob,
     * while 1.0 against 1.0 shows the reference ad.
     */
    @Override
    public boolean show(Activity activity) {

        // If no admob ad, try show reference ad
        if (admobAd == null && referenceAd != null) {
            return referenceAd.show(activity);
        }

        if (referenceAd != null && admobAd != null) {

            // Get whichever ad the highest price and show
            // (if equal use reference mediation)
            if (referenceAd.revenue > admobAd.revenue) {
                return referenceAd.show(activity);
            }
            else if (admobAd.revenue > referenceAd.revenue) {
                return admobAd.show(activity);
            }
            else {
                return referenceAd.show(activity);
            }
        }

        // Reached only when referenceAd is null, since both fields are created and cleared
        // together: before the first load or after destroy.
        return false;
    }

    // endregion

    // region Private Methods

    // region Reference/Admob Waterfall Logic

    private void onAdReceivedReferenceMediation() {

        // Skipped while an AdMob ad is already loaded, so a fresh reference load never replaces
        // it; otherwise the reference revenue is passed as the waterfall floor.
        if (admobAd != null && !admobAd.isLoaded && referenceAd != null) {

            // Attempt to load the AdMob waterfall with the reference mediation floor price
            admobAd.load(referenceAd.revenue);
        }

        // didLoad fires on every reference load, before any AdMob result is known, reporting the
        // reference adapter name and the reference revenue narrowed to float.
        new Thread(() -> {

            // Read once, since destroy may clear the field on the UI thread meanwhile
            MLADSPBMaxRewardedMax loadedAd = referenceAd;

            // Notify public listener
            if (eventListener != null && loadedAd != null) {
                eventListener.didLoad(loadedAd.adapterName,(float)loadedAd.revenue, null);
            }

        }).start();
    }

    private void onAdmobAdFinishedPresentation() {

        // Loads the waterfall again only while a reference ad is loaded with a positive revenue,
        // reusing that revenue as the floor.
        if (admobAd != null && referenceAd != null && referenceAd.isLoaded && referenceAd.revenue > 0) {

            // Try load a more expensive AdMob ad
            admobAd.load(referenceAd.revenue);
        }
    }

    // endregion

    // region Listeners Creation

    private void createReferenceAd(Activity activity) {

        referenceAd = new MLADSPBMaxRewardedMax(referenceAdUnit, referenceAmazonSlot);

        // onAdReceived is moved to the UI thread through the captured Activity, so the waterfall
        // load runs there; each other notification is sent on its own new thread, so their order
        // relative to one another is not guaranteed.
        referenceAd.callback = new MLADSPBMaxRewardedMax.MLADSPBMaxRewardedMaxCallback() {

            @Override
            public void onAdReceived() {
                // Use activity object to make sure UI triggered are done in the UI thread
                activity.runOnUiThread(() -> {
                    MLADSPBMaxRewarded.this.onAdReceivedReferenceMediation();
                });
            }

            @Override
            public void onFailToLoad(String errorMessage) {

                new Thread(() -> {

                    // Notify public listener
                    if (eventListener != null) { eventListener.didFailToLoad(errorMessage); }

                }).start();
            }

            @Override
            public void onAdPresented() {

                new Thread(() -> {

                    // Notify public listener
                    if (eventListener != null) { eventListener.willPresent(); }

                }).start();
            }

            @Override
            public void onAdDismissed() {

                new Thread(() -> {

                    // Notify public listener
                    if (eventListener != null) { eventListener.didDismiss(true); }

                }).start();
            }

            @Override
            public void onRewardUser() {

                new Thread(() -> {

                    // Notify public listener
                    if (eventListener != null) { eventListener.didRewardUser(); }

                }).start();
            }

            @Override
            public void onPaidEvent(long microUnits, String currencyCode, String network) {
                // Paid events skip the thread hop and reach the listener on whatever thread the
                // reference ad reports them.
                notifyPaidEvent(microUnits, currencyCode, network);
            }
        };
    }

    private void createAdmobWaterfall(Activity activity) {

        // Passes a copy of the list, so changes the AdMob object makes to it leave admobWaterfall
        // intact for rebuilding after destroy.
        admobAd = new MLADSPBMaxRewardedAdmob(activity, new ArrayList<>(this.admobWaterfall), this.waterfallNumTries, this.waterfallUpliftPercentage);

        admobAd.callback = new MLADSPBMaxRewardedAdmob.MLADSPBMaxRewardedAdmobCallback() {
            @Override
            public void onAdPresented() {

                new Thread(() -> {

                    // Notify public listener
                    if (eventListener != null) { eventListener.willPresent(); }

                }).start();
            }

            @Override
            public void onAdDismissed() {

                // The reload is queued on the UI thread while didDismiss is sent from this
                // background thread, so the two may run in either order.
                new Thread(() -> {

                    // Use activity object to make sure UI triggered are done in the UI thread
                    activity.runOnUiThread(() -> {
                        MLADSPBMaxRewarded.this.onAdmobAdFinishedPresentation();
                    });

                    // Notify public listener
                    if (eventListener != null) { eventListener.didDismiss(true); }

                }).start();
            }

            @Override
            public void onRewardUser() {

                new Thread(() -> {

                    // Notify public listener
                    if (eventListener != null) { eventListener.didRewardUser(); }

                }).start();
            }

            @Override
            public void onPaidEvent(long microUnits, String currencyCode, String network) {
                notifyPaidEvent(microUnits, currencyCode, network);
            }
        };
    }

    // endregion

    private void notifyPaidEvent(long microUnits, String currencyCode, String network) {
        if (eventListener != null) { eventListener.onPaidEvent(microUnits, currencyCode, network); }
    }

    // endregion
}
