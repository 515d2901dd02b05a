/*
 * Runs two banner sources for one slot, a reference ad (MLADSPBMaxBannerMax) and a waterfall ad
 * (MLADSPBMaxBannerAdmob), and reports to one listener whichever is on screen. createNew replaces
 * both, and load starts only the reference ad. When the reference ad arrives, a loaded waterfall
 * ad that pays more takes over; otherwise the waterfall ad is loaded with the reference revenue.
 * isReferenceAdOnScreen steers onShown and onHidden to the active source, and the waterfall's
 * screen-time-over callback hands the slot back to the reference ad.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner.MLADSPBMaxBannerAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner.MLADSPBMaxBannerMax;

import java.util.ArrayList;

public class MLADSPBMaxBanner implements IMLADSAdView {
    private final String logTag = this.getClass().getSimpleName();

    private IMLADSEventListener eventListener;

    private MLADSPBMaxBannerMax referenceAd;
    private MLADSPBMaxBannerAdmob admobAd;
    /**
     * Starts false, so until a reference ad arrives, visibility calls reach only an already loaded
     * waterfall ad; set true when the reference ad stays or returns, false when the waterfall ad
     * takes over.
     */
    private boolean isReferenceAdOnScreen;

    private String referenceAdUnit;
    private String referenceAmazonSlot;
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private int waterfallNumTries;
    private double waterfallUpliftPercentage;

    public MLADSPBMaxBanner(String adUnit, String amazonSlot, ArrayList<MLADSWaterfallItem> waterfall, int waterfallNumTries, double waterfallUpliftPercentage) {
        this.referenceAdUnit = adUnit;
        this.referenceAmazonSlot = amazonSlot;
        this.admobWaterfall = waterfall;
        this.waterfallNumTries = waterfallNumTries;
        this.waterfallUpliftPercentage = waterfallUpliftPercentage;
    }

    @Override
    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void createNew(Activity activity) {
        // Old instances are torn down and their fields cleared before the new pair is built, so
        // each call leaves exactly one reference and one waterfall ad.
        destroy();
        createReferenceAd(activity);
        createAdmobWaterfall(activity);
    }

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
    public void load() {
        // Does nothing before createNew or after destroy; the waterfall ad is loaded later, from
        // onAdLoadedFromReferenceMediation.
        if (referenceAd != null) {
            referenceAd.load();
        }
    }

    @Override
    public void onShown() {
        // The reference ad wins while flagged on screen; otherwise only a loaded waterfall ad is
        // notified.
        if (isReferenceAdOnScreen && referenceAd != null) {
            referenceAd.onShow();
        } else if (admobAd != null && admobAd.isLoaded) {
            admobAd.onShow();
        }
    }

    @Override
    public void onHidden() {
        if (isReferenceAdOnScreen && referenceAd != null) {
            referenceAd.onHidden();
        } else if (admobAd != null && admobAd.isLoaded) {
            admobAd.onHidden();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume and pause reuse the same routing as shown and hidden.
        onShown();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onHidden();
    }

    private void onAdLoadedFromReferenceMediation() {
        // A visible waterfall ad keeps the slot: the new reference ad is not reported and the flag
        // is left unchanged.
        if (admobAd != null && admobAd.isVisible) {
            // admobAd is exhibiting, nothing to do
            return;
        }

        // The comparison is strict: waterfall 0.8 against reference 0.5 switches, but 0.5 against
        // 0.5 falls to the else branch and reloads the waterfall ad with 0.5.
        if (admobAd != null && admobAd.isLoaded && referenceAd != null && admobAd.revenue > referenceAd.revenue) {
            // The loaded admobAd pays more than referenceAd, exhibit it instead
            isReferenceAdOnScreen = false;

            // didLoad reaches the listener on a new thread, so it may arrive before or after the
            // onShow/onHidden calls below. It reports this ad, even if destroy or createNew
            // replaces the field first.
            MLADSPBMaxBannerAdmob shownAd = admobAd;
            new Thread(() -> {
                if (eventListener != null) {
                    eventListener.didLoad(shownAd.adapterName, (float) shownAd.revenue, shownAd.adView);
                }
            }).start(); // This does not run on main thread, so our callback will happen on another thread.

            if (admobAd != null) {
                admobAd.onShow();
            }

            if (referenceAd != null) {
                referenceAd.onHidden();
            }
        } else {
            // Keep referenceAd on screen and load admobAd against its revenue
            if (admobAd != null && referenceAd != null) {
                // If either ad is null, nothing happens here, not even a listener call.
                admobAd.load(referenceAd.revenue);

                isReferenceAdOnScreen = true;
                if (eventListener != null) {
                    // Unlike the switch branch, this report is made directly on the thread that
                    // delivered onAdReceived.
                    eventListener.didLoad(referenceAd.adapterName, (float) referenceAd.revenue, referenceAd.adView);
                }
            }
        }
    }

    private void onAdmobAdFinishedPresentation() {
        // Report referenceAd as loaded again, since it goes back on screen
        new Thread(() -> {
            // Read once, since destroy may clear the field on the main thread meanwhile
            MLADSPBMaxBannerMax shownAd = referenceAd;
            if (eventListener != null && shownAd != null) {
                eventListener.didLoad(shownAd.adapterName, (float) shownAd.revenue, shownAd.adView);
            }
        }).start(); // This does not run on main thread, so our callback will happen on another thread.

        // The flag is set before the swap, so later visibility calls route to the reference ad.
        isReferenceAdOnScreen = true;

        if (admobAd != null) {
            admobAd.onHidden();
        }

        if(referenceAd != null) {
            referenceAd.onShow();
        }
    }

    private void createReferenceAd(Activity activity) {
        referenceAd = new MLADSPBMaxBannerMax(activity, referenceAdUnit, referenceAmazonSlot);
        // The callback is attached right after construction, before load can be called.
        referenceAd.callback = new MLADSPBMaxBannerMax.MLADSPBMaxBannerMaxCallback() {
            @Override
            public void onAdReceived() {
                onAdLoadedFromReferenceMediation();
            }

            @Override
            public void onFailToLoad(String errorMessage) {
                new Thread(() -> {
                    // The field is read on the new thread, so a failure arriving after destroy has
                    // cleared it is not reported.
                    if (eventListener != null && referenceAd != null) {
                        eventListener.didFailToLoad(errorMessage);
                    }
                }).start();
            }

            @Override
            public void onPaidEvent(long microUnits, String currencyCode, String network) {
                notifyPaidEvent(microUnits, currencyCode, network);
            }
        };
    }

    private void createAdmobWaterfall(Activity activity) {
        // Each waterfall ad gets its own copy of the list; the stored list is never handed over
        // itself.
        admobAd = new MLADSPBMaxBannerAdmob(activity, new ArrayList<>(admobWaterfall), waterfallNumTries, waterfallUpliftPercentage);
        admobAd.callback = new MLADSPBMaxBannerAdmob.MLADSPBMaxBannerAdmobCallback() {
            @Override
            public void onAdScreenTimeOver() {
                // Ending the waterfall ad's screen time is the only path that returns the slot to
                // the reference ad.
                onAdmobAdFinishedPresentation();
            }

            @Override
            public void onPaidEvent(long microUnits, String currencyCode, String network) {
                notifyPaidEvent(microUnits, currencyCode, network);
            }
        };
    }

    /**
     * Paid events from both sources end here and are forwarded whichever ad is on screen.
     */
    private void notifyPaidEvent(long microUnits, String currencyCode, String network) {
        if (eventListener != null) {
            eventListener.onPaidEvent(microUnits, currencyCode, network);
        }
    }
}
