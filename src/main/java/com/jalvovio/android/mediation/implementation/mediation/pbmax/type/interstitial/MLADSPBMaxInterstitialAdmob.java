/*
 * Runs a floor-price waterfall of AdMob interstitial ad units. The constructor sorts the given
 * list from highest to lowest floor. load then requests one unit at a time until one fills or the
 * next floor is not above the minimum. Each failure is posted to the main looper with a 100 ms
 * delay before the next unit is tried, and isWaterfallRunning stops a second pass from starting
 * meanwhile. A filled ad stays valid for 300 seconds. show posts it to the UI thread, and the
 * content callback clears it on dismissal or show failure so the next load starts a new pass.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial;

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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSPBMaxInterstitialAdmob {
    private final String logTag = getClass().getSimpleName();

    /**
     * Age limit for a loaded ad; after it, hasValidLoadedAd drops the ad, so show returns false
     * and load starts a new pass.
     */
    private static final int EXPIRATION_TIME_IN_SECONDS = 300;

    private long lastAdLoadedTime;

    private int waterfallIndex;
    private ArrayList<MLADSWaterfallItem> waterfall;

    public MLADSPBMaxInterstitialAdmobCallback callback;
    /**
     * Holds the winning item's floor price, not the paid value; it is zeroed on stop or expiry.
     */
    public double revenue;
    public boolean isLoaded = false;
    public String adapterName;

    private InterstitialAd interstitialAd;

    private int numTriesAboveMinimum;
    private double minimumFloor;
    private double upliftPercentageAboveMinimum;
    /**
     * Set from startWaterfall until a fill or stopWaterfall; load returns early while it is set.
     */
    private boolean isWaterfallRunning;

    private Activity activity;

    /**
     * The list is kept by reference and sorted in place, so the caller's list is reordered, and
     * destroy later empties it.
     */
    public MLADSPBMaxInterstitialAdmob(Activity activity, ArrayList<MLADSWaterfallItem> waterfall, int numTriesAboveMinimum, double upliftPercentageAboveMinimum) {
        this.activity = activity;
        this.waterfall = waterfall;
        this.numTriesAboveMinimum = numTriesAboveMinimum;
        this.upliftPercentageAboveMinimum = upliftPercentageAboveMinimum;

        sortWaterfallByFloorPrice();
    }

    /**
     * Clears isLoaded first, so it reads false after any call, even one that returns false; true
     * means the show was posted, and onAdPresented reports when it appears.
     */
    public boolean show(Activity activity) {
        isLoaded = false;
        if (hasValidLoadedAd()) {
            // destroy or a dismissal may clear the ad before the posted show runs
            activity.runOnUiThread(() -> { if (interstitialAd != null) interstitialAd.show(activity); });
            return true;
        }

        return false;
    }

    public void load(double minimumFloor) {
        if (isWaterfallRunning || waterfall == null) {
            return;
        }

        if (hasValidLoadedAd()) {
            return;
        }

        this.minimumFloor = minimumFloor;
        // Uplift is a fraction: a floor of 1.0 with uplift 0.5 becomes 1.5, and values outside (0,
        // 2] leave the floor unchanged.
        if (upliftPercentageAboveMinimum > 0.0 && upliftPercentageAboveMinimum <= 2.0) {
            this.minimumFloor *= (1.0 + upliftPercentageAboveMinimum);
        }

        if (waterfall.size() > 0) {
            startWaterfall();
        }
    }

    /**
     * Emptying the shared list makes later load calls find no items and do nothing.
     */
    public void destroy() {
        interstitialAd = null;
        if (waterfall != null) {
            waterfall.clear();
        }
    }

    private void startWaterfall() {
        if (activity == null) {
            return;
        }

        // getFirstWaterfallIndex reads minimumFloor, which load has already set.
        waterfallIndex = getFirstWaterfallIndex();
        revenue = 0.0;
        isLoaded = false;
        isWaterfallRunning = true;

        loadCurrentWaterfallIndex();
    }

    private void loadCurrentWaterfallIndex() {
        // Cleared before each request so only an ad from the current item can be stored.
        interstitialAd = null;
        if (waterfallIndex < 0 || waterfallIndex >= waterfall.size()) {
            stopWaterfall();
            return;
        }

        MLADSWaterfallItem item = waterfall.get(waterfallIndex);

        // Items without an ad unit are skipped rather than ending the pass.
        if (item == null || item.adUnit == null || item.adUnit.isEmpty()) {
            tryNextWaterfallIndex();
            return;
        }

        // The list is sorted high to low, so once one floor is at or below the minimum every later
        // floor is too, and the pass ends.
        if (item.floorPrice <= minimumFloor) {
            stopWaterfall();
            return;
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(activity, item.adUnit, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                interstitialAd = ad;
                lastAdLoadedTime = System.currentTimeMillis();
                isLoaded = true;
                revenue = item.floorPrice;
                // Reset so a null response info leaves an empty name rather than the previous
                // winner's.
                adapterName = "";

                //GET ADAPTER NAME
                ResponseInfo responseInfo = getResponseInfo(activity);
                if (responseInfo != null) {
                    adapterName = responseInfo.getMediationAdapterClassName();
                }
                interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                interstitialAd.setOnPaidEventListener(value -> {
                    if (callback != null) {
                        callback.onPaidEvent(value.getValueMicros(), value.getCurrencyCode(), adapterName);
                    }
                });

                // Cleared only after the ad and its listeners are set, so load stays blocked until
                // the loaded state is complete.
                isWaterfallRunning = false;
            }

            // The next item is requested from the main looper after 100 ms rather than from inside
            // this callback.
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                //NEXT
                new Handler(Looper.getMainLooper()).postDelayed(() -> tryNextWaterfallIndex(), 100);
            }
        });
    }

    /**
     * Reaching the end of the list stops the pass with nothing loaded.
     */
    private synchronized void tryNextWaterfallIndex() {
        if (++waterfallIndex < this.waterfall.size()) {
            loadCurrentWaterfallIndex();
        } else {
            stopWaterfall();
        }
    }

    /**
     * Ends a pass without a fill, resetting revenue, ad and flags so load may start again.
     */
    private void stopWaterfall() {
        revenue = 0.0;
        interstitialAd = null;
        isLoaded = false;
        isWaterfallRunning = false;
    }

    /**
     * Picks the start so that at most numTriesAboveMinimum items above the minimum are tried,
     * counting up from the lowest such floor. With floors 5,4,3,2,1, minimum 1.5 and two tries,
     * the scan from the end takes 2 and 3, stops at 4, and returns index 2; 3 and 2 are tried,
     * then 1 ends the pass. Zero tries, or no floor above the minimum, returns 0.
     */
    private int getFirstWaterfallIndex() {
        if (numTriesAboveMinimum == 0 || waterfall == null || waterfall.isEmpty()) {
            return 0;
        }

        int firstIndex = 0;
        try {
            int lastAboveIndex = -1;
            for (int i = waterfall.size() - 1; i >= 0; --i) {
                if (waterfall.get(i).floorPrice > minimumFloor) {
                    if (lastAboveIndex < 0) {
                        lastAboveIndex = i;
                    }

                    if ((lastAboveIndex - i) >= numTriesAboveMinimum) {
                        break;
                    }
                    firstIndex = i;
                }
            }
        } catch (Exception e) {
            MLADSLog.d(logTag, "Exception:");
            e.printStackTrace();
        }

        return Math.max(0, Math.min(firstIndex, waterfall.size() - 1));
    }

    private void sortWaterfallByFloorPrice() {
        if (waterfall == null || waterfall.isEmpty()) return;
        waterfall.sort((item1, item2) -> Double.compare(item2.floorPrice, item1.floorPrice));
    }

    /**
     * Reads the loaded ad's response info on the UI thread and blocks until it is ready, returning
     * null if the wait is interrupted or the read throws. Called on the UI thread, runOnUiThread
     * runs the task at once, so get does not wait.
     */
    public ResponseInfo getResponseInfo(Activity activity) {
        FutureTask<ResponseInfo> futureTask = new FutureTask<>(new Callable<ResponseInfo>() {
            @Override
            public ResponseInfo call() {
                return interstitialAd.getResponseInfo();
            }
        });
        activity.runOnUiThread(futureTask);

        ResponseInfo responseInfo = null;
        try {
            responseInfo = futureTask.get();
        } catch (InterruptedException | ExecutionException e) {
            MLADSLog.d(logTag, "ERROR: " + e.getMessage());
            e.printStackTrace();
        }

        return responseInfo;
    }

    private boolean hasValidLoadedAd() {
        if (interstitialAd != null) {
            // Whole seconds, truncated: 300.9 s counts as 300 and is still valid, while 301 s
            // expires the ad.
            int secondsElapsed = (int) ((System.currentTimeMillis() - lastAdLoadedTime) / 1000.0f);
            if (secondsElapsed > EXPIRATION_TIME_IN_SECONDS) {
                interstitialAd = null;
                lastAdLoadedTime = 0;
                isLoaded = false;
                revenue = 0.0;
            } else {
                return true;
            }
        }

        return false;
    }

    /**
     * Both a failed show and a dismissal clear the ad and report onAdDismissed, so the caller gets
     * one end signal either way and the old ad no longer blocks load.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            if (callback != null) {
                callback.onAdPresented();
            }
        }

        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            interstitialAd = null;
            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            interstitialAd = null;
            if (callback != null) {
                callback.onAdDismissed();
            }
        }

        @Override
        public void onAdImpression() {
        }

        @Override
        public void onAdClicked() {
        }
    };

    public interface MLADSPBMaxInterstitialAdmobCallback {
        void onAdDismissed();
        void onAdPresented();
        void onPaidEvent(long valueMicros, String currencyCode, String adapter);
    }
}
