/*
 * Runs an AdMob banner waterfall. Price floors are sorted highest first, one AdView is built per
 * usable floor, and load walks those views in order. The walk stops at the first view that fills
 * or at the first floor not above the given minimum. A filled view becomes adView and its floor
 * price becomes revenue; after a failure the next index is tried 100 ms later on the main thread.
 * A loaded banner is reused until it is five minutes old, or until the on-screen timer, which runs
 * only while the banner is shown, clears it and calls onAdScreenTimeOver.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.banner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.util.MLADSTimer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class MLADSPBMaxBannerAdmob {

    // region Class

    private static final int DEFAULT_ON_SCREEN_TIME_IN_SECONDS = 15;
    /**
     * 300 seconds; hasValidLoadedAd drops an ad older than this so that load fetches a new one.
     */
    private static final int EXPIRATION_TIME_IN_SECONDS = 5 * 60;

    private final String logTag = this.getClass().getSimpleName();

    public boolean isVisible = false;
    public boolean isLoaded = false;

    // region Properties

    public AdView adView;
    public String adapterName;
    public double revenue;

    public MLADSPBMaxBannerAdmobCallback callback;

    private AdSize adSize;

    private boolean isWaterfallRunning;
    /**
     * After construction the two lists are index-aligned: the view at index i was built for the
     * floor item at index i, and onAdLoaded relies on this to find its price.
     */
    private ArrayList<AdView> waterfallAds;
    private ArrayList<MLADSWaterfallItem> waterfallPriceFloors;
    private int numTriesAboveMinimum;
    private double upliftPercentageAboveMinimum;
    /**
     * Position of the view currently being loaded; advanced by tryNextWaterfallIndex.
     */
    private int waterfallIndex;
    /**
     * Floor after uplift; items priced at or below it are never requested.
     */
    private double minimumFloor;
    private long lastAdLoadedTime;

    private MLADSTimer onScreenTimer;

    // endregion

    // region Constructor

    public MLADSPBMaxBannerAdmob(Activity activity,
                                 ArrayList<MLADSWaterfallItem> waterfallPriceFloors,
                                 int numTriesAboveMinimum,
                                 double upliftPercentageAboveMinimum) {

        this.waterfallPriceFloors = waterfallPriceFloors;
        this.numTriesAboveMinimum = numTriesAboveMinimum;
        this.upliftPercentageAboveMinimum = upliftPercentageAboveMinimum;

        // Sorting must come before view creation so both lists end up in the same descending
        // order.
        sortWaterfallByFloorPrice();
        createAdWaterfall(activity);

        createTimers();
    }

    // endregion

    // region Public Methods

    public void load(double minimumFloor) {

        // Each guard leaves a running waterfall or a still-fresh ad untouched; a new waterfall
        // starts only when neither exists.
        if (isWaterfallRunning) { return; }

        if (waterfallAds == null || waterfallPriceFloors == null) { return; }

        if (hasValidLoadedAd()) { return; }

        this.minimumFloor = minimumFloor;

        // Uplift applies only for values in (0, 2]. For example, a minimum of 1.0 with uplift 0.25
        // gives a floor of 1.25, while uplift 3 leaves the floor at 1.0.
        if (upliftPercentageAboveMinimum > 0 && upliftPercentageAboveMinimum <= 2)
            this.minimumFloor = minimumFloor * (1  + upliftPercentageAboveMinimum);

        if (waterfallAds.size() > 0) {
            startWaterfall();
        }
    }

    /**
     * Screen time accrues only between onShow and onHidden.
     */
    public void onShow() {
        isVisible = true;
        onScreenTimer.resume();
    }

    public void onHidden() {
        isVisible = false;
        onScreenTimer.pause();
    }

    /**
     * Destroys every view and empties both lists, so a later load finds no views and starts
     * nothing.
     */
    public void destroy() {

        adView = null;

        if (waterfallAds != null) {
            // Every view of the waterfall, the loaded one among them, is destroyed
            for (AdView waterfallAd : waterfallAds) {
                waterfallAd.destroy();
            }
            waterfallAds.clear();
        }

        if (waterfallPriceFloors != null) {
            waterfallPriceFloors.clear();
        }

        if (onScreenTimer != null) {
            onScreenTimer.stop();
            onScreenTimer = null;
        }
    }

    // endregion

    // region Interface

    public interface MLADSPBMaxBannerAdmobCallback {

        void onAdScreenTimeOver();

        void onPaidEvent(long microUnits, String currencyCode, String network);
    }

    // endregion

    // region Private Methods

    private void startWaterfall() {

        // Clears the previous result before loading, so a stale adView or revenue is never
        // reported while the waterfall runs.
        waterfallIndex = getFirstWaterfallIndex();
        revenue = 0.0;
        isLoaded = false;
        adView = null;
        isWaterfallRunning = true;

        loadCurrentWaterfallIndex();
    }

    private void loadCurrentWaterfallIndex() {

        MLADSWaterfallItem currentItem = waterfallPriceFloors.get(waterfallIndex);
        AdView currentAd = waterfallAds.get(waterfallIndex);

        if (currentItem != null && currentAd != null) {

            // Because floors are sorted descending, every later item is at or below this one too,
            // so the waterfall ends here instead of moving on.
            if (currentItem.floorPrice <= minimumFloor) {
                stopWaterfall();
                return;
            }

            // The result arrives through the AdListener set in createBannerAd: onAdLoaded ends the
            // run, and onAdFailedToLoad schedules the next index.
            currentAd.loadAd(new AdRequest.Builder().build());
        }
        else {
            // Null entries are skipped at once; this recursion with tryNextWaterfallIndex ends at
            // the end of the list.
            tryNextWaterfallIndex();
        }
    }

    synchronized private void tryNextWaterfallIndex() {

        waterfallIndex++;

        if (waterfallIndex < waterfallAds.size()) {
            loadCurrentWaterfallIndex();
        }
        else {
            stopWaterfall();
        }
    }

    /**
     * Leaves no ad loaded; called when floors run out or fall to the minimum.
     */
    private void stopWaterfall() {

        revenue = 0.0;
        adView = null;
        isLoaded = false;
        isWaterfallRunning = false;
    }

    /**
     * Chooses the start so that only the numTriesAboveMinimum cheapest floors above the minimum
     * are tried. With floors 5, 4, 3, 2, 1, minimum 1.5 and two tries, the scan from the end finds
     * 2 (lastAboveIndex 3, firstIndex 3) and then 3 (firstIndex 2). At 4 it is two positions up,
     * so it stops, and the run tries 3 then 2. A setting of zero starts at index 0, the highest
     * floor.
     */
    private int getFirstWaterfallIndex() {

        int firstIndex = 0;

        if (numTriesAboveMinimum != 0 && waterfallPriceFloors != null && !waterfallPriceFloors.isEmpty()) {

            int lastAboveIndex = -1;

            try {
                // Requires that is sorted in descending order
                for (int i = waterfallPriceFloors.size() - 1; i >= 0; i--) {

                    if (waterfallPriceFloors.get(i).floorPrice > minimumFloor) {

                        if (lastAboveIndex < 0) { lastAboveIndex = i; }

                        if (lastAboveIndex - i >= numTriesAboveMinimum) { break; }

                        firstIndex = i;
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            firstIndex = Math.max(0, Math.min(firstIndex, waterfallPriceFloors.size() - 1));
        }

        return firstIndex;
    }

    private void sortWaterfallByFloorPrice() {

        if (waterfallPriceFloors != null && !waterfallPriceFloors.isEmpty()) {
            // Descending by floorPrice, because item2 is compared against item1.
            waterfallPriceFloors.sort((item1, item2) -> Double.compare(item2.floorPrice, item1.floorPrice));
        }
    }

    private void createAdWaterfall(Activity activity) {

        waterfallAds = new ArrayList<>();

        if (waterfallPriceFloors != null && !waterfallPriceFloors.isEmpty()) {

            ArrayList<MLADSWaterfallItem> toRemove = new ArrayList<>();

            for (MLADSWaterfallItem item : waterfallPriceFloors) {

                // Items with no positive floor or no ad unit get no view and are removed, keeping
                // the two lists aligned.
                if (item.floorPrice > 0 && item.adUnit != null && !item.adUnit.isEmpty()) {

                    AdView adView = createBannerAd(activity, item.adUnit);
                    waterfallAds.add(adView);
                }
                else {
                    toRemove.add(item);
                }
            }

            if (toRemove.size() > 0) {
                waterfallPriceFloors.removeAll(toRemove);
            }
        }
    }

    private AdView createBannerAd(Activity activity, String adUnit) {

        AdView adView = new AdView(activity);

        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setAdUnitId(adUnit);

        // The size is computed once, from the Activity of the first view, and shared by every
        // view.
        if (adSize == null) { adSize = getAdSize(activity); }

        adView.setAdSize(adSize);
        adView.setDescendantFocusability(AdView.FOCUS_BLOCK_DESCENDANTS);

        // Paid events reach the callback on a new thread, with the mediation adapter class name as
        // network, or an empty string when the view has no response info.
        adView.setOnPaidEventListener(adValue ->
                new Thread(() -> {

                    if (callback != null) {

                        String network = "";

                        if (adView.getResponseInfo() != null) {
                            network = adView.getResponseInfo().getMediationAdapterClassName();
                        }

                        callback.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), network);
                    }
                }).start());

        adView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {

                super.onAdLoaded();

                // adView here is the local view this listener belongs to, not the field; its
                // position in waterfallAds locates the matching floor item.
                int currentIndex = waterfallAds.indexOf(adView);

                if (currentIndex < 0 || currentIndex >= waterfallAds.size()) {

                    isWaterfallRunning = false;
                    return;
                }

                MLADSWaterfallItem currentItem = waterfallPriceFloors.get(currentIndex);

                if (currentItem == null) {

                    isWaterfallRunning = false;
                    return;
                }

                MLADSPBMaxBannerAdmob.this.adView = adView;
                lastAdLoadedTime = System.currentTimeMillis();
                isLoaded = true;
                // Revenue is the floor price of the item that filled, not a value reported by
                // AdMob.
                revenue = currentItem.floorPrice;
                adapterName = "";

                if (adView.getResponseInfo() != null) {
                    adapterName = adView.getResponseInfo().getMediationAdapterClassName();
                }

                isWaterfallRunning = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);

                // Waits 100 ms on the main thread before trying the next floor.
                new Handler(Looper.getMainLooper()).postDelayed(() -> tryNextWaterfallIndex(), 100);
            }
            
            @Override
            public void onAdOpened() {
                super.onAdOpened();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }
        });

        return adView;
    }

    private AdSize getAdSize(Activity activity) {

        DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

        float widthPixels = displayMetrics.widthPixels;

        // From API 30 the width comes from the current window bounds instead of the display
        // metrics.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            widthPixels = activity.getWindowManager().getCurrentWindowMetrics().getBounds().width();
        }

        float density = displayMetrics.density;
        // Converts pixels to dp; for example 1080 px at density 2.625 gives 411 dp after
        // truncation.
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
    }

    private boolean hasValidLoadedAd() {

        if (adView != null) {

            long elapsedTime = System.currentTimeMillis() - lastAdLoadedTime;
            // Age in whole seconds; an ad is kept up to 300 seconds inclusive, so at 301 seconds
            // it is cleared and load may start a new waterfall.
            int elapsedTimeInSeconds = (int) (elapsedTime / 1000.0f);

            if (elapsedTimeInSeconds > EXPIRATION_TIME_IN_SECONDS) {

                adView = null;
                lastAdLoadedTime = 0;
                isLoaded = false;
                revenue = 0.0;
                return false;
            }
            else {
                return true;
            }
        }
        else {
            return false;
        }
    }

    // region Timers

    private void createTimers() {
        onScreenTimer = new MLADSTimer(DEFAULT_ON_SCREEN_TIME_IN_SECONDS, this::onScreenTimeOver);
    }

    /**
     * Clears the loaded ad so the next load runs a new waterfall, then tells the callback; the
     * views themselves are not destroyed.
     */
    private void onScreenTimeOver() {

        adView = null;
        isLoaded = false;
        revenue = 0.0;

        if (callback != null) { callback.onAdScreenTimeOver(); }
    }

    // endregion

    // endregion
}
