/*
 * Runs a price-floor waterfall of medium-rectangle ad views. The given floors are sorted highest
 * first, and entries with a non-positive floor or an empty ad unit are dropped. One view is built
 * per remaining entry, so index i of waterfallPriceFloors and waterfallAds name the same entry.
 * load picks a start index and loads one view at a time; a failure posts the next index to the
 * main thread, and the walk ends at the first floor at or below the effective minimum or at the
 * list end. The first view that loads becomes adView, with revenue set to its floor, and it is
 * reused until it is older than five minutes.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax.type.mrec;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;

public class MLADSPBMaxMrecAdmob {
    private final String logTag = getClass().getSimpleName();
    
    /**
     * Age limit of a loaded view, 300 seconds, checked in hasValidLoadedAd.
     */
    private static final int EXPIRATION_TIME_IN_SECONDS = 60 * 5;

    /**
     * Sorted highest floor first and kept index-aligned with waterfallAds.
     */
    private ArrayList<MLADSWaterfallItem> waterfallPriceFloors;
    private ArrayList<AdView> waterfallAds;
    /**
     * Position of the entry whose view is currently loading.
     */
    private int waterfallIndex;

    /**
     * Effective minimum; the walk stops at the first entry whose floor is not above it.
     */
    private double minimumFloor;

    /**
     * How many entries above the minimum the walk starts from; 0 starts at the top entry.
     */
    private int numTriesAboveMinimum;
    /**
     * Fraction added to the minimum, applied only when it lies in (0, 2].
     */
    private double upliftPercentageAboveMinimum;

    private boolean isWaterfallRunning;

    public AdView adView;
    public boolean isLoaded = false;
    public double revenue;
    public String adapterName;

    public MLADSPBMaxMrecAdmobCallback callback;
    /**
     * Wall-clock milliseconds at the last successful load, used for expiry.
     */
    private long lastAdLoadedTime;

    public MLADSPBMaxMrecAdmob(Activity activity, ArrayList<MLADSWaterfallItem> priceFloors, int numTriesAboveMinimum, double upliftPercentageAboveMinimum)
    {
        waterfallPriceFloors = priceFloors;

        this.numTriesAboveMinimum = numTriesAboveMinimum;
        this.upliftPercentageAboveMinimum = upliftPercentageAboveMinimum;

        sortWaterfallByFloorPrice();
        createAdWaterfall(activity);
    }

    public void load(double minimumFloor)
    {
        // A call made while a walk is running is ignored, and it gets no callback.
        if (isWaterfallRunning ||
                waterfallAds == null ||
                waterfallPriceFloors == null) return;

        // A reused ad reports onAdReceived again without starting a new walk.
        if (hasValidLoadedAd()) { // Loaded ad has not expired yet, reuse it
            if (callback != null) callback.onAdReceived();
            return; 
        }

        this.minimumFloor = minimumFloor;

        // Example: a minimum of 1.0 with an uplift of 0.2 gives 1.2, so only floors above 1.2 are
        // tried.
        if (upliftPercentageAboveMinimum > 0 && upliftPercentageAboveMinimum <= 2)
            this.minimumFloor = minimumFloor * (1 + upliftPercentageAboveMinimum);

        if (waterfallAds.size() > 0)
            startWaterfall();
    }

    public void onHidden() {
        isLoaded = false;
        revenue = 0;
        adView = null;
    }
    
    public void destroy()
    {
        adView = null;

        if (waterfallAds != null) {
            // Every view of the waterfall, the loaded one among them, is destroyed
            waterfallAds.forEach(AdView::destroy);
            waterfallAds.clear();
        }
        // Both lists are emptied, so later load calls start no walk.
        if (waterfallPriceFloors != null) waterfallPriceFloors.clear();
    }

    private void startWaterfall()
    {
        // Reads minimumFloor, so load must store the new minimum before this call.
        waterfallIndex = getFirstWaterfallIndex();
        revenue = 0;

        isLoaded = false;
        adView = null;

        isWaterfallRunning = true;

        loadCurrentWaterfallIndex();
    }

    private void loadCurrentWaterfallIndex()
    {
        MLADSWaterfallItem currentItem = waterfallPriceFloors.get(waterfallIndex);
        AdView currentAdView = waterfallAds.get(waterfallIndex);

        // A null entry or view is skipped by moving on to the next index.
        if (currentItem == null || currentAdView == null) {
            tryNextWaterfallIndex();
            return;
        }

        // Floors are sorted descending, so once one is at or below the minimum, every later one is
        // too. Example: floors [5, 3, 1] with a minimum of 2 stop the walk at index 2.
        if (currentItem.floorPrice <= minimumFloor) {
            stopWaterfall();
            return;
        }

        currentAdView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Reached from a delayed failure callback or a skipped null entry; it advances one step and
     * either loads or ends the walk.
     */
    private synchronized void tryNextWaterfallIndex() {
        waterfallIndex++;

        if (waterfallIndex < waterfallAds.size()) loadCurrentWaterfallIndex();
        else stopWaterfall();
    }

    private void stopWaterfall() {
        revenue = 0;
        adView = null;
        isLoaded = false;
        isWaterfallRunning = false;
    }

    private int getFirstWaterfallIndex() {
        if (numTriesAboveMinimum == 0) return 0;

        if (waterfallPriceFloors == null ||
                waterfallPriceFloors.isEmpty()) return 0;

        // Index of the lowest floor still above the minimum, found by scanning upward from the
        // end.
        int stopIndex = -1;
        int index = 0;

        try {
            // Example: floors [5, 4, 3, 2, 1], minimum 1.5, numTries 2. i=3 sets stopIndex=3 and
            // index=3, i=2 sets index=2, and at i=1 the delta reaches 2 and the loop breaks, so
            // the walk tries floors 3 and 2 first.
            for (int i = waterfallPriceFloors.size() - 1; i >= 0; i--) {
                if (waterfallPriceFloors.get(i).floorPrice > minimumFloor){
                    if (stopIndex < 0) stopIndex = i;
                    
                    var deltaAboveMinIndex = stopIndex - i;
                    if (deltaAboveMinIndex >= numTriesAboveMinimum) break;

                    index = i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();                                                          
        }

        // If no floor is above the minimum, index stays 0, and the walk then stops at once on the
        // first entry.
        return Math.max(0, Math.min(index, waterfallPriceFloors.size() - 1));
    }

    private void sortWaterfallByFloorPrice() {
        if (waterfallPriceFloors == null ||
                waterfallPriceFloors.isEmpty()) return;

        // Arguments are swapped so the comparison orders the list from the highest floor to the
        // lowest.
        waterfallPriceFloors.sort((item1, item2) -> Double.compare(item2.floorPrice, item1.floorPrice));
    }

    private void createAdWaterfall(Activity activity) {
        if (waterfallPriceFloors == null ||
                waterfallPriceFloors.isEmpty()) return;

        waterfallAds = new ArrayList<>();
        var toRemove = new ArrayList<MLADSWaterfallItem>();

        for (MLADSWaterfallItem item : waterfallPriceFloors) {
            // The negated test also drops NaN floors. Valid entries add views in list order, so
            // the removal keeps both lists aligned.
            if (!(item.floorPrice > 0) || item.adUnit == null || item.adUnit.isEmpty())
                toRemove.add(item);
            else
                waterfallAds.add(createMrecAd(activity, item.adUnit));
        }

        if (toRemove.size() > 0)
            waterfallPriceFloors.removeAll(toRemove);
    }

    private AdView createMrecAd(Activity activity, String adUnit) {
        var ad = new AdView(activity);
        ad.setBackgroundColor(Color.TRANSPARENT);
        ad.setAdUnitId(adUnit);
        ad.setAdSize(AdSize.MEDIUM_RECTANGLE);
        ad.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // Revenue is reported on a new thread; the source name is empty when the view has no
        // response info.
        ad.setOnPaidEventListener(adValue -> {
            new Thread(() -> {
                if (callback != null) {
                    var loadedAdapterResponseInfo = ad.getResponseInfo();
                    var loadedAdSourceName = loadedAdapterResponseInfo != null ?
                            loadedAdapterResponseInfo.getMediationAdapterClassName() :
                            "";

                    callback.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), loadedAdSourceName);
                }
            }).start();
        });

        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Finds this view's position to look up the floor entry it was built for.
                var index = waterfallAds.indexOf(ad);

                if (index < 0 || index >= waterfallAds.size()) {
                    // ad not found in list, should not happen
                    // stop the waterfall for unexpected behavior
                    isWaterfallRunning = false;
                    return;
                }

                var waterfallItem = waterfallPriceFloors.get(index);
                if (waterfallItem == null) {
                    isWaterfallRunning = false;
                    return;
                }

                adView = ad;

                lastAdLoadedTime = System.currentTimeMillis();
                isLoaded = true;
                // Revenue is the entry's floor price, not the value reported by the paid event.
                revenue = waterfallItem.floorPrice;

                adapterName = "";
                if (adView.getResponseInfo() != null)
                    adapterName = adView.getResponseInfo().getMediationAdapterClassName();
                
                isWaterfallRunning = false;

                if (callback != null) callback.onAdReceived();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) { // try the next waterfall index after a short delay
                // Retries after 100 ms on the main looper.
                new Handler(Looper.getMainLooper()).postDelayed(() -> tryNextWaterfallIndex(), 100);
            }

            @Override
            public void onAdOpened() {}
            @Override
            public void onAdClosed() {}
        });

        return ad;
    }

    private boolean hasValidLoadedAd() {
        boolean hasValidLoadedAd = adView != null;

        if (hasValidLoadedAd) {
            var currentTime = System.currentTimeMillis();
            // Elapsed time is truncated to whole seconds: 300.9 s counts as 300 and is still
            // valid, while 301 s expires.
            var elapsedTimeInSeconds = (int) ((currentTime - lastAdLoadedTime) / 1000f);

            if (elapsedTimeInSeconds > EXPIRATION_TIME_IN_SECONDS) {
                adView = null;

                lastAdLoadedTime = 0;
                isLoaded = false;
                revenue = 0;

                hasValidLoadedAd = false;
            }
        }

        return hasValidLoadedAd;
    }
    
    public interface MLADSPBMaxMrecAdmobCallback {
        void onAdReceived();

        void onPaidEvent(long valueMicros, String currencyCode, String adapterClassName);
    }
}
