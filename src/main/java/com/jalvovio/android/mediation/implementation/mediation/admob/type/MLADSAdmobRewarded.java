package com.jalvovio.android.mediation.implementation.mediation.admob.type;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Mediation implementation (AdMob) for Rewarded ads
 */
public class MLADSAdmobRewarded implements IMLADSAdFullscreen {

    // >------------------------>
    // >--> Constants and Fields

    private final String logTag = this.getClass().getSimpleName(); // Re-used opening name for logs
    /**
     * The id is passed to RewardedAd.load without any check.
     */
    private String adUnit; // The ad unit id being used
    /**
     * With a null or empty slot, load sends a request without Amazon extras.
     */
    private String amazonSlot; // The amazon slot uuid being used

    /**
     * It is read inside each report thread, so it may be replaced at any time.
     */
    private IMLADSEventListener eventListener; // Object that we report all events to
    /**
     * A non-null value means a loaded ad is ready to show. It is cleared on dismiss, on a failed
     * show and in destroy.
     */
    private RewardedAd rewardedAd; // The rewarded ad to show

    /**
     * Set on each successful load, "" when no response info is available. Repeat didLoad reports
     * and paid events reuse it.
     */
    private String lastLoadedAdapterName; // Name of the adapter used in the last loaded ad
    /**
     * This prevents overlapping loads. It is set in loadWithRequest and cleared in both load
     * callbacks.
     */
    private boolean isLoading;

    // >--------------------->
    // >--> Class Constructor

    /**
     * MLADSAdmobRewarded constructor
     * Used to setup the id for the ad unit and the amazon bidding slot
     *
     * @param adUnit      id of the ad unit
     * @param amazonSlot  id of the bidding slot wanted
     */
    public MLADSAdmobRewarded(String adUnit, String amazonSlot) {

        // Save IDs
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
    }

    // >----------------------->
    // >--> Interface Override

    /**
     * Overrides setEventListener from IMLADSAdFullscreen
     *
     * @param eventListener     parameter of type IMLADSEventListener to used as eventListener
     */
    @Override
    public void setEventListener(IMLADSEventListener eventListener) {

        // Save handler for events
        this.eventListener = eventListener;
    }

    /**
     * Overrides destroy from IMLADSAdFullscreen
     */
    @Override
    public void destroy() {

        // Verify objects
        if (rewardedAd != null) {

            // Set callbacks as null
            rewardedAd.setOnPaidEventListener(null);
            // The callbacks are detached before the reference is dropped, so the released ad no
            // longer reports to this object.
            rewardedAd.setFullScreenContentCallback(null);

            // Clear ad
            rewardedAd = null;
        }
    }

    /**
     * Overrides load from IMLADSAdFullscreen
     *
     * @param activity      must be of type Activity, used for context
     */
    @Override
    public void load(Activity activity) {

        // No need to load ad
        if (rewardedAd != null) {

            // Report
            new Thread(() -> {

                // Verify eventListener
                if (eventListener != null)
                    eventListener.didLoad(lastLoadedAdapterName, 0f, null);

            }).start();
        }

        // Verify if a new ad is necessary
        else if (amazonSlot != null && !amazonSlot.isEmpty()) {

            // Add user bidding slot
            Bundle adRequestBundle = DTBAdUtil.createAdMobInterstitialRequestBundle(amazonSlot);

            // Setup used request
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, adRequestBundle);

            // Load with request
            loadWithRequest(activity, builder.build());

        } else {

            // Load an empty ad request
            loadWithRequest(activity, new AdRequest.Builder().build());
        }
    }

    /**
     * Overrides show from IMLADSAdFullscreen
     *
     * @param activity      must be of type Activity, used for context
     */
    @Override
    public boolean show(Activity activity) {

        // Verify objects
        if (rewardedAd != null) {

            // Send to ui thread
            activity.runOnUiThread(() -> {

                // destroy or a dismissal may have cleared the ad before this runs
                if (rewardedAd == null)
                    return;

                // Show ad
                rewardedAd.show(activity, rewardItem -> {

                    // Report
                    new Thread(() -> {

                        // Verify object
                        if (eventListener != null)
                            eventListener.didRewardUser();

                    }).start();
                });
            });

            // Report ad is being shown
            return true;

        } else {

            // Report ad is not being shown
            return false;
        }
    }

    // >-------------------------->
    // >--> Internal Logic Helpers

    /**
     * Loads an ad with the given request
     *
     * @param activity      must be of type Activity, used for context
     * @param adRequest     request used to load an ad
     */
    private void loadWithRequest(Activity activity, AdRequest adRequest) {
        // Prevent multiple calls
        if (isLoading)
            return;

        // Save the current loading state
        isLoading = true;

        // Load an ad with the given request
        RewardedAd.load(activity, adUnit, adRequest, new RewardedAdLoadCallback() {

            // Called if the ad didn't load
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {

                // Reset loading state
                isLoading = false;

                // Report failure
                new Thread(() -> {

                    // Verify eventListener
                    if (eventListener != null)
                        eventListener.didFailToLoad(loadAdError.getMessage());

                }).start();
            }

            // Called if the ad did load
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {

                // Reset loading state
                isLoading = false;

                // Remember the loaded ad and info
                MLADSAdmobRewarded.this.rewardedAd = rewardedAd;
                // This reset comes before the lookup, so a name from an earlier ad never carries
                // over.
                lastLoadedAdapterName = "";

                // Try to get adapter name
                ResponseInfo responseInfo = getResponseInfo(activity);
                // Null means the UI-thread lookup failed or was interrupted. In that case the name
                // stays "".
                // Update adapter name if valid
                if (responseInfo != null)
                    lastLoadedAdapterName = responseInfo.getMediationAdapterClassName();

                // Setup callbacks
                rewardedAd.setFullScreenContentCallback(fullScreenContentCallback);
                // This reads lastLoadedAdapterName when the event fires, so it reports the name of
                // the latest loaded ad.
                rewardedAd.setOnPaidEventListener(adValue -> {

                    // Report
                    new Thread(() -> {

                        // Verify eventListener
                        if (eventListener != null)
                            eventListener.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), lastLoadedAdapterName);

                    }).start();
                });

                // Report ad load
                new Thread(() -> {

                    // Verify eventListener
                    if (eventListener != null)
                        eventListener.didLoad(lastLoadedAdapterName, 0f, null);

                }).start();
            }
        });
    }

    /**
     * Used to get the response info from ad
     *
     * @param activity      must be of type Activity, used for context
     */
    public ResponseInfo getResponseInfo(Activity activity) {

        // This method reads the rewardedAd field, not the ad passed to onAdLoaded. onAdLoaded
        // therefore assigns the field first.
        FutureTask<ResponseInfo> futureTask =
                new FutureTask<>(new Callable<ResponseInfo>() {
                    @Override
                    public ResponseInfo call() {
                        return rewardedAd.getResponseInfo();
                    }
                });

        // runOnUiThread runs the task at once when called on the UI thread and otherwise posts it.
        // get() below waits in either case.
        activity.runOnUiThread(futureTask);

        ResponseInfo responseInfo = null;

        // On interruption or failure the stack trace is printed and null is returned.
        try {

            // Try to receive the response
            responseInfo = futureTask.get();

        } catch (InterruptedException | ExecutionException e) {

            // Report exception
            e.printStackTrace();
        }

        // Callers must handle null.
        return responseInfo;
    }

    // >------------------------>
    // >--> Event Listeners

    /**
     * Class for the ad listener, receives callbacks from the ad
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {

        // Called when the ad is clicked
        @Override
        public void onAdClicked() { }

        // Called when the impression is recorded
        @Override
        public void onAdImpression() { }

        // Called if the ad failed to appear
        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {

            // Reset ad
            rewardedAd = null;

            // Report show fail as closed ad
            new Thread(() -> {

                // Verify event listener
                if (eventListener != null)
                    eventListener.didDismiss(false);

            }).start();
        }

        // Called if ad was shown successfully
        @Override
        public void onAdShowedFullScreenContent() {

            // Report
            new Thread(() -> {

                // Verify event listener
                if (eventListener != null)
                    eventListener.willPresent();

            }).start();
        }

        // Called when the ad was dismissed
        @Override
        public void onAdDismissedFullScreenContent() {

            // Reset ad
            rewardedAd = null;

            // Report
            new Thread(() -> {

                // Verify event listener
                if (eventListener != null)
                    eventListener.didDismiss(true);

            }).start();
        }
    };
}
