package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial.MLADSPBMaxInterstitialAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial.MLADSPBMaxInterstitialMax;

import java.util.ArrayList;

/**
 * Loads a MAX reference interstitial and an AdMob waterfall and shows whichever reports the higher
 * revenue.
 */
public class MLADSPBMaxInterstitial implements IMLADSAdFullscreen {
    private final String logTag = this.getClass().getSimpleName();

    private IMLADSEventListener eventListener;

    private MLADSPBMaxInterstitialMax referenceAd;
    private MLADSPBMaxInterstitialAdmob admobAd;

    private String referenceAdUnit;
    private String referenceAmazonSlot;
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private int waterfallNumTries;
    private double waterfallUpliftPercentage;

    public MLADSPBMaxInterstitial(String adUnit, String amazonSlot, ArrayList<MLADSWaterfallItem> waterfall, int waterfallNumTries, double waterfallUpliftPercentage) {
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
        // Both ads are created lazily on the first load and reused after that. After destroy, the
        // next load creates them again.
        if (referenceAd == null) {
            createReferenceAd(activity);
            createAdmobWaterfall(activity);
        }

        if (referenceAd != null) {
            referenceAd.load(activity);
        }
    }

    @Override
    public boolean show(Activity activity) {
        // Without a reference ad, show returns false even if admobAd exists.
        if (admobAd == null && referenceAd != null) {
            return referenceAd.show(activity); // We don't have admobAd. Just exhibit referenceAd
        } else if (referenceAd == null || admobAd == null) {
            return false; // No ads available
        } else {
            // admobAd wins only when its revenue is strictly higher. Ties go to referenceAd: 1.20
            // against 1.20 shows the reference ad.
            if (referenceAd.revenue > admobAd.revenue) {
                // Mediation - Max preference. Exhibit referenceAd
                return referenceAd.show(activity);
            } else if (admobAd.revenue > referenceAd.revenue) {
                // Mediation - Admob preference
                return admobAd.show(activity);
            } else {
                // Mediation - equal value case - will exhibit referenceAd
                return referenceAd.show(activity);
            }
        }
    }

    private void onAdReceivedReferenceMediation() {
        // A loaded admobAd is kept, not reloaded, when the reference ad loads again. It can then
        // still be compared in show().
        if (admobAd != null && !admobAd.isLoaded && referenceAd != null) {
            // Load admobAd against the revenue of referenceAd
            admobAd.load(referenceAd.revenue);
        }

        new Thread(() -> {
            // Read once, since destroy may clear the field on the UI thread meanwhile
            MLADSPBMaxInterstitialMax loadedAd = referenceAd;
            if (eventListener != null && loadedAd != null) {
                // Interstitials hand no view to the listener, so the view argument is null.
                eventListener.didLoad(loadedAd.adapterName, (float) loadedAd.revenue, null);
            }
        }).start(); // This does not run on main thread, so our callback will happen on another thread.
    }

    private void onAdmobAdFinishedPresentation() {
        // Reload admobAd against the revenue of a loaded referenceAd
        if (admobAd != null && referenceAd != null && referenceAd.isLoaded && referenceAd.revenue > 0.000d) {
            admobAd.load(referenceAd.revenue);
        }
    }

    private void createReferenceAd(Activity activity) {
        referenceAd = new MLADSPBMaxInterstitialMax(referenceAdUnit, referenceAmazonSlot);
        referenceAd.callback = new MLADSPBMaxInterstitialMax.MLADSPBMaxInterstitialMaxCallback() {
            @Override
            public void onAdReceived() {
                // Moves to the UI thread before touching admobAd, because this callback's thread
                // is not fixed by this class.
                activity.runOnUiThread(() -> onAdReceivedReferenceMediation());

            }

            @Override
            public void onFailToLoad(String errorMessage) {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.didFailToLoad(errorMessage);
                    }
                }).start(); // This does not run on main thread, so our callback will happen on another thread.
            }

            @Override
            public void onAdPresented() {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.willPresent();
                    }
                }).start(); // This does not run on main thread, so our callback will happen on another thread.
            }

            @Override
            public void onAdDismissed() {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.didDismiss(true);
                    }
                }).start(); // This does not run on main thread, so our callback will happen on another thread.
            }

            @Override
            public void onPaidEvent(long microUnits, String currencyCode, String network) {
                notifyPaidEvent(microUnits, currencyCode, network);
            }
        };
    }

    private void createAdmobWaterfall(Activity activity) {
        admobAd = new MLADSPBMaxInterstitialAdmob(activity, new ArrayList<>(admobWaterfall), waterfallNumTries, waterfallUpliftPercentage);
        admobAd.callback = new MLADSPBMaxInterstitialAdmob.MLADSPBMaxInterstitialAdmobCallback() {
            @Override
            public void onAdPresented() {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.willPresent();
                    }
                }).start(); // This does not run on main thread, so our callback will happen on another thread.
            }

            @Override
            public void onAdDismissed() {
                new Thread(() -> {
                    // The reload is posted to the UI thread while didDismiss is sent from this
                    // thread. The order of the two is not fixed.
                    activity.runOnUiThread(() -> onAdmobAdFinishedPresentation());

                    if (eventListener != null) {
                        eventListener.didDismiss(true);
                    }
                }).start(); // This does not run on main thread, so our callback will happen on another thread.
            }

            @Override
            public void onPaidEvent(long microUnits, String currencyCode, String network) {
                notifyPaidEvent(microUnits, currencyCode, network);
            }
        };
    }

    private void notifyPaidEvent(long microUnits, String currencyCode, String network) {
        if (eventListener != null) {
            eventListener.onPaidEvent(microUnits, currencyCode, network);
        }
    }
}
