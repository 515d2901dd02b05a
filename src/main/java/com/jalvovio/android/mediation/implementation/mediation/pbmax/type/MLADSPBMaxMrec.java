package com.jalvovio.android.mediation.implementation.mediation.pbmax.type;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec.MLADSPBMaxMrecAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec.MLADSPBMaxMrecMax;

import java.util.ArrayList;

/**
 * MREC variant. The source is chosen when an ad loads, but the switch only takes effect on the
 * next onShown.
 */
public class MLADSPBMaxMrec implements IMLADSAdView {
    private final String logTag = this.getClass().getSimpleName();

    private IMLADSEventListener eventListener;

    private MLADSPBMaxMrecMax referenceAd;
    private MLADSPBMaxMrecAdmob admobAd;
    /**
     * isAdmobOnScreen reflects the last exhibition. willAdmobBeUsedNextExhibition is the pending
     * choice copied into it by onShown.
     */
    private boolean isAdmobOnScreen;
    private boolean willAdmobBeUsedNextExhibition;

    private String referenceAdUnit;
    private String referenceAmazonSlot;
    private ArrayList<MLADSWaterfallItem> admobWaterfall;
    private int waterfallNumTries;
    private double waterfallUpliftPercentage;

    public MLADSPBMaxMrec(String adUnit, String amazonSlot, ArrayList<MLADSWaterfallItem> waterfall, int waterfallNumTries, double waterfallUpliftPercentage) {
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
        // After an AdMob exhibition, load does not reload the reference ad. It switches back to
        // the reference ad already loaded and reports it again.
        if (!isAdmobOnScreen) {
            if (referenceAd != null) {
                referenceAd.load();
            }
        } else {
            isAdmobOnScreen = false;
            willAdmobBeUsedNextExhibition = false;

            // Switch back to referenceAd and report it as loaded
            new Thread(() -> {
                // Read once, since destroy may clear the field on the main thread meanwhile
                MLADSPBMaxMrecMax shownAd = referenceAd;
                if (eventListener != null && shownAd != null) {
                    eventListener.didLoad(shownAd.adapterName, (float) shownAd.revenue, shownAd.adView);
                }
            }).start(); // This does not run on main thread, so our callback will happen on another thread.
        }
    }

    @Override
    public void onShown() {
        // Applies the choice made at load time. Until a new load decision is made, repeated
        // onShown calls keep the same source.
        isAdmobOnScreen = willAdmobBeUsedNextExhibition;
    }

    @Override
    public void onHidden() {
        // Once an AdMob MREC has been shown and hidden, a new AdMob ad is loaded against
        // referenceAd's revenue, but only if that revenue is positive.
        if (isAdmobOnScreen && admobAd != null) {
            admobAd.onHidden();

            if (referenceAd != null && referenceAd.revenue > 0.000d) {
                admobAd.load(referenceAd.revenue);
            }
        }
    }

    private void onAdLoadedFromReferenceMediation() {
        if (admobAd == null) {
            // Safe check. MAX is the only source to be used.
            willAdmobBeUsedNextExhibition = false;

            new Thread(() -> {
                // Read once, since destroy may clear the field on the main thread meanwhile
                MLADSPBMaxMrecMax shownAd = referenceAd;
                if (eventListener != null && shownAd != null) {
                    eventListener.didLoad(shownAd.adapterName, (float) shownAd.revenue, shownAd.adView);
                }
            }).start(); // This does not run on main thread, so our callback will happen on another thread.
        } else if (admobAd.revenue == 0.000d || (referenceAd != null && admobAd.revenue <= referenceAd.revenue)) {
            // No admobAd loaded yet, or it pays no more. Load one against the revenue of referenceAd
            admobAd.load(referenceAd.revenue);
            willAdmobBeUsedNextExhibition = false;

            new Thread(() -> {
                // Read once, since destroy may clear the field on the main thread meanwhile
                MLADSPBMaxMrecMax shownAd = referenceAd;
                if (eventListener != null && shownAd != null) {
                    eventListener.didLoad(shownAd.adapterName, (float) shownAd.revenue, shownAd.adView);
                }
            }).start(); // This does not run on main thread, so our callback will happen on another thread.
        } else if (referenceAd != null && admobAd.revenue > referenceAd.revenue) {
            // The loaded admobAd pays more. Use it on the next exhibition
            willAdmobBeUsedNextExhibition = true;

            // This ad is reported, even if destroy or createNew replaces the field first
            MLADSPBMaxMrecAdmob loadedAd = admobAd;
            new Thread(() -> {
                if (eventListener != null) {
                    eventListener.didLoad(loadedAd.adapterName, (float) loadedAd.revenue, loadedAd.adView);
                }
            }).start(); // This does not run on main thread, so our callback will happen on another thread.
        }
    }

    private void onLoadedAdmobAd() {
        // An AdMob load that does not beat the reference revenue is not reported, and the
        // reference ad stays the choice.
        if (admobAd != null && referenceAd != null && admobAd.revenue > referenceAd.revenue) {
            willAdmobBeUsedNextExhibition = true;

            // This ad is reported, even if destroy or createNew replaces the field first
            MLADSPBMaxMrecAdmob loadedAd = admobAd;
            new Thread(() -> {
                if (eventListener != null) {
                    eventListener.didLoad(loadedAd.adapterName, (float) loadedAd.revenue, loadedAd.adView);
                }
            }).start(); // This does not run on main thread, so our callback will happen on another thread.
        }
    }

    private void createReferenceAd(Activity activity) {
        referenceAd = new MLADSPBMaxMrecMax(activity, referenceAdUnit, referenceAmazonSlot);
        referenceAd.callback = new MLADSPBMaxMrecMax.MLADSPBMaxMrecMaxCallback() {
            @Override
            public void onAdReceived() {
                onAdLoadedFromReferenceMediation();
            }

            @Override
            public void onFailToLoad(String errorMessage) {
                new Thread(() -> {
                    if (eventListener != null && referenceAd != null) {
                        eventListener.didFailToLoad(errorMessage);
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
        admobAd = new MLADSPBMaxMrecAdmob(activity, new ArrayList<>(admobWaterfall), waterfallNumTries, waterfallUpliftPercentage);
        admobAd.callback = new MLADSPBMaxMrecAdmob.MLADSPBMaxMrecAdmobCallback() {
            @Override
            public void onAdReceived() {
                onLoadedAdmobAd();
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

    /**
     * MRECs are not shown or hidden on activity resume or pause.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Nothing to do for MREC ads
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Nothing to do for MREC ads
    }
}
