/*
 * Loads one Google Mobile Ads rewarded ad by walking a waterfall of ad units sorted by descending
 * floor price, stopping at the first unit that loads or at the first unit whose floor is at or
 * below the minimum floor. load() sets the effective floor and starts the walk, and each failed
 * load schedules the next index on the main looper 100 ms later. A successful load records that
 * unit's floor as revenue and attaches the show and paid-event listeners. show() posts display to
 * the UI thread only while the ad is at most 300 seconds old, and events reach the caller through
 * the nested callback interface.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.util.MLADSLog;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSPBMaxRewardedAdmob {

    /**
     * Ads older than this many seconds are discarded by hasValidLoadedAd and count as not loaded.
     */
    private static final int EXPIRATION_TIME_IN_SECONDS = 300;
    private final String logTag = this.getClass().getSimpleName();
    public boolean isLoaded = false;
    /**
     * Floor price of the waterfall item that loaded, or zero when nothing is loaded.
     */
    public double revenue;
    public String adapterName;
    public MLADSPBMaxRewardedAdmobCallback callback;
    private Activity activity;
    private ArrayList<MLADSWaterfallItem> waterfall;
    private int waterfallIndex;
    private RewardedAd rewardedAd;
    private long lastAdLoadedTime;
    /**
     * Keeps load from starting a second pass while one is in progress; cleared only on a
     * successful load or by stopWaterfall.
     */
    private boolean isWaterfallRunning;
    /**
     * Effective floor for the current pass: the walk ends at the first item priced at or below it.
     */
    private double minimumFloor;
    /**
     * How many items above the floor the walk may try, counted upward from the cheapest qualifying
     * one; zero starts at the top of the list.
     */
    private int numTriesAboveMinimum;
    private double upliftPercentageAboveMinimum;

    /**
     * Failure to show and dismissal both clear the ad, so a fresh load is needed, and both report
     * onAdDismissed.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            rewardedAd = null;
            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdShowedFullScreenContent() {
            if (callback != null) {
                callback.onAdPresented();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            rewardedAd = null;
            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdClicked() {
        }
    };


    /**
     * The caller's list is sorted in place, so its order changes.
     */
    public MLADSPBMaxRewardedAdmob(Activity activity, ArrayList<MLADSWaterfallItem> waterfall, int numTriesAboveMinimum, double upliftPercentageAboveMinimum) {

        this.activity = activity;
        this.waterfall = waterfall;
        this.numTriesAboveMinimum = numTriesAboveMinimum;
        this.upliftPercentageAboveMinimum = upliftPercentageAboveMinimum;

        sortWaterfallByFloorPrice();
    }

    public boolean show(Activity activity) {

        // Cleared before the check, so even a failed show marks the ad as not loaded; true only
        // means display was posted.
        isLoaded = false;
        if (!hasValidLoadedAd()) return false;

        // destroy or a dismissal may clear the ad before the posted show runs
        activity.runOnUiThread(() -> { if (rewardedAd != null) rewardedAd.show(activity, rewardItem -> {

            if (callback == null) return;
            callback.onRewardUser();
        }); });

        return true;
    }

    /**
     * Does nothing while a pass runs, without a waterfall, or while a fresh ad is held.
     */
    public void load(double minimumFloor) {

        if (isWaterfallRunning || waterfall == null) return;
        if (hasValidLoadedAd()) return;

        this.minimumFloor = minimumFloor;
        // Uplift applies only in (0, 2]: a floor of 1.0 with uplift 0.2 becomes 1.2; outside that
        // range the floor is used as given.
        if (upliftPercentageAboveMinimum > 0 && upliftPercentageAboveMinimum <= 2)
            this.minimumFloor = minimumFloor * (1 + upliftPercentageAboveMinimum);

        if (waterfall.size() > 0)
            startWaterfall();
    }

    /**
     * Clears the caller's list, so later load calls find it empty and start nothing.
     */
    public void destroy() {
        rewardedAd = null;

        if (waterfall != null) {
            waterfall.clear();
        }
    }

    /* Rewarded Selection */

    private void startWaterfall() {

        if (activity == null) return;

        waterfallIndex = getFirstWaterfallIndex();
        revenue = 0;
        isLoaded = false;
        isWaterfallRunning = true;
        loadCurrentWaterfallIndex();
    }

    private void loadCurrentWaterfallIndex() {

        // Cleared before each attempt so an earlier ad is never kept.
        rewardedAd = null;

        if (waterfallIndex < 0 || waterfallIndex >= waterfall.size()) {
            stopWaterfall();
            return;
        }

        MLADSWaterfallItem item = waterfall.get(waterfallIndex);
        // Items without an ad unit are skipped rather than ending the walk.
        if (item == null || item.adUnit == null || item.adUnit.isEmpty()) {
            tryNextWaterfallIndex();
            return;
        }

        // The list is sorted descending, so once one floor is at or below the minimum, every
        // remaining item is too.
        if (item.floorPrice <= minimumFloor) {
            stopWaterfall();
            return;
        }

        AdRequest adReq = new AdRequest.Builder().build();

        RewardedAd.load(activity, item.adUnit, adReq, new RewardedAdLoadCallback() {

            @Override
            public void onAdLoaded(RewardedAd ad) {

                rewardedAd = ad;
                // Start time for the expiration check in hasValidLoadedAd.
                lastAdLoadedTime = System.currentTimeMillis();
                isLoaded = true;
                revenue = item.floorPrice;
                adapterName = "";

                // getResponseInfo runs the read on the UI thread and waits; adapterName stays
                // empty when it returns null.
                ResponseInfo responseInfo = getResponseInfo(activity);
                if (responseInfo != null) {
                    adapterName = responseInfo.getMediationAdapterClassName();
                }

                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                rewardedAd.setOnPaidEventListener(adValue -> {
                    if (callback != null) {
                        // Value is in micros of the given currency, as reported by AdValue.
                        callback.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), adapterName);
                    }
                });
                isWaterfallRunning = false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                // Each failure waits 100 ms on the main looper before trying the next item.
                new Handler(Looper.getMainLooper()).postDelayed(() -> tryNextWaterfallIndex(), 100);
            }
        });
    }

    private synchronized void tryNextWaterfallIndex() {
        waterfallIndex++;
        if (waterfallIndex < waterfall.size()) {
            loadCurrentWaterfallIndex();
        } else {
            stopWaterfall();
        }
    }

    /**
     * Resets all load state, so load may start a new pass afterwards.
     */
    private void stopWaterfall() {
        revenue = 0;
        rewardedAd = null;
        isLoaded = false;
        isWaterfallRunning = false;
    }

    /**
     * Scans from the cheapest end upward and returns the highest-priced index still within
     * numTriesAboveMinimum items of the cheapest one above the floor. Example: floors [5,4,3,2,1],
     * minimum 2.5, tries 2: index 2 is first above, index 1 is kept, index 0 breaks, so the walk
     * starts at 1. With nothing above the floor it returns 0, where loading stops at once.
     */
    private int getFirstWaterfallIndex() {

        if (numTriesAboveMinimum == 0 || waterfall == null || waterfall.isEmpty()) {
            return 0;
        }

        int rewardedIndexAboveMinimum = 0;
        try {
            int firstAboveMinimumIndex = -1;
            for (int i = waterfall.size() - 1; i >= 0; --i) {

                if (waterfall.get(i).floorPrice > minimumFloor) {

                    if (firstAboveMinimumIndex < 0) {
                        firstAboveMinimumIndex = i;
                    }

                    if (firstAboveMinimumIndex - i >= numTriesAboveMinimum) {
                        break;
                    }
                    rewardedIndexAboveMinimum = i;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Math.max(0, Math.min(rewardedIndexAboveMinimum, waterfall.size() - 1));
    }

    private void sortWaterfallByFloorPrice() {
        if (this.waterfall == null || this.waterfall.isEmpty()) return;
        // Descending by floor price, highest first.
        this.waterfall.sort((item1, item2) -> Double.compare(item2.floorPrice, item1.floorPrice));
    }

    /**
     * Wraps the read in a FutureTask, posts it to the UI thread and blocks until it finishes;
     * returns null if the wait is interrupted or the read throws.
     */
    public ResponseInfo getResponseInfo(Activity activity) {

        ResponseInfo responseInfo = null;

        Callable<ResponseInfo> callable = new Callable<ResponseInfo>() {
            @Override
            public ResponseInfo call() {
                return rewardedAd.getResponseInfo();
            }
        };

        FutureTask<ResponseInfo> future = new FutureTask<>(callable);
        activity.runOnUiThread(future);
        try {
            responseInfo = future.get();
        } catch (InterruptedException | ExecutionException e) {
            MLADSLog.d(logTag, "ERROR: " + e.getMessage());
            e.printStackTrace();
        }


        return responseInfo;
    }

    /**
     * Elapsed seconds are truncated: 301.5 s becomes 301, which exceeds 300 and resets the ad,
     * while exactly 300 s still counts as valid.
     */
    private boolean hasValidLoadedAd() {

        if (rewardedAd != null) {
            int diffInSec = (int) ((System.currentTimeMillis() - lastAdLoadedTime) / 1000f);
            if (diffInSec > EXPIRATION_TIME_IN_SECONDS) {
                rewardedAd = null;
                lastAdLoadedTime = 0L;
                isLoaded = false;
                revenue = 0;
                return false;
            }

            return true;
        }

        return false;
    }

    /* Callback Interface */

    public interface MLADSPBMaxRewardedAdmobCallback {

        void onAdPresented();

        void onAdDismissed();

        void onRewardUser();

        void onPaidEvent(long value, String currencyCode, String adapterName);
    }

}
