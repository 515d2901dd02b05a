/*
 * Loads and shows one AdMob interstitial through the IMLADSMaxFloorAdHandler contract, and ignores
 * the amazonSlot argument. loadWithMinFloor builds an AdRequest that can carry the floor in cents
 * as a network extra. On success it stores the ad, derives its value from the requested floor,
 * reads the mediation adapter name, attaches full-screen and paid listeners, and notifies the
 * callback. show queues the ad on the UI thread. A dismissal or a show failure drops the ad, so
 * the next load requests a fresh one.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation;

import android.app.Activity;
import android.os.Bundle;

import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorAdHandler;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorHandlerCallback;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSPBMaxFloorInterstitialHandlerAdmob implements IMLADSMaxFloorAdHandler {
    private String logTag;
    private static final String NETWORK_ID = "admob";
    private String adUnit;
    private IMLADSMaxFloorHandlerCallback callback;
    private boolean isLoaded;
    /**
     * Set while a request is in flight, so overlapping load calls return without sending a second
     * request.
     */
    private boolean isLoading;

    private InterstitialAd interstitialAd;
    private double adValue;
    /**
     * Floor of the last request in cents. onAdLoaded turns it into adValue.
     */
    private long minFloorPriceInCents;
    private String adapterName;

    @Override
    public String getNetworkId() {
        return NETWORK_ID;
    }

    @Override
    public void initialize(String adUnit, String amazonSlot) {
        this.adUnit = adUnit;

        // initialize must run before load, because load does nothing while adUnit is null or
        // empty.
        logTag = getClass().getSimpleName() + "(" + adUnit + ")";
    }

    @Override
    public boolean show(Activity activity) {
        // Cleared before the null check, so isLoaded reads false after any show call, even when no
        // ad existed.
        isLoaded = false;
        if (interstitialAd != null) {
            activity.runOnUiThread(() -> {
                // destroy or a dismissal may clear the ad before this runs
                if (interstitialAd != null)
                    interstitialAd.show(activity);
            });
            // true means the show was queued on the UI thread, not that the ad appeared.
            // onAdPresented reports that.
            return true;
        }

        return false;
    }

    @Override
    public void load(Activity activity) {
        // A floor of 0.0 sends a plain request with no extras.
        loadWithMinFloor(activity, 0.0);
    }

    @Override
    public void loadWithMinFloor(Activity activity, double minFloor) {
        // An ad that is already held is reported again through onAdReceived without a new request.
        // A load still in flight makes this call return silently.
        if (interstitialAd != null) {
            if (callback != null) {
                callback.onAdReceived(this);
            }
            return;
        } else if (isLoading) {
            return;
        }

        if (adUnit != null && !adUnit.isEmpty()) {
            AdRequest adRequest;
            // Example: 1.25 gives 125. A floor of 0.004 rounds to 0, yet minFloor > 0.0 still
            // sends the extra, with the value "0".
            minFloorPriceInCents = Math.round(minFloor * 100);
            if (minFloor > 0.0) {
                Bundle extras = new Bundle();
                extras.putString("rusd", minFloorPriceInCents + "");
                adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
            } else {
                adRequest = new AdRequest.Builder().build();
            }

            // Both load callbacks clear this
            isLoading = true;
            InterstitialAd.load(activity, adUnit, adRequest, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    MLADSPBMaxFloorInterstitialHandlerAdmob.this.interstitialAd = interstitialAd;
                    isLoaded = true;
                    isLoading = false;
                    // The value comes from the requested floor, not from revenue the ad reports.
                    // Example: 125 cents gives 0.00125 per impression, and getCpmFloor turns that
                    // back into 1.25.
                    adValue = minFloorPriceInCents / 100.0 / 1000.0;

                    adapterName = "";
                    // Blocks this callback until the UI thread has run the getter. If that fails,
                    // adapterName stays "".
                    ResponseInfo responseInfo = getResponseInfo(activity);
                    if (responseInfo != null) {
                        adapterName = responseInfo.getMediationAdapterClassName();
                    }

                    MLADSPBMaxFloorInterstitialHandlerAdmob.this.interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                    // Paid events carry the adapter name captured at load time.
                    MLADSPBMaxFloorInterstitialHandlerAdmob.this.interstitialAd.setOnPaidEventListener(value -> {
                        if (callback != null) {
                            callback.onAdPaid(MLADSPBMaxFloorInterstitialHandlerAdmob.this, value.getValueMicros(), value.getCurrencyCode(), MLADSPBMaxFloorInterstitialHandlerAdmob.this.adapterName);
                        }
                    });

                    if (callback != null) {
                        callback.onAdReceived(MLADSPBMaxFloorInterstitialHandlerAdmob.this);
                    }
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // interstitialAd stays null, so the next load sends a new request.
                    isLoading = false;
                    adValue = 0.0;

                    if (callback != null) {
                        callback.onAdFailed(MLADSPBMaxFloorInterstitialHandlerAdmob.this, loadAdError.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Leaves the callback and isLoading untouched. A load issued after destroy sends a new
     * request, unless one is still in flight.
     */
    @Override
    public void destroy() {
        isLoaded = false;
        adValue = 0.0;

        interstitialAd = null;
    }


    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public double getAdValue() {
        return adValue;
    }

    @Override
    public double getCpmFloor() {
        // Turns the per-impression value back into a CPM. Example: 0.00125 gives 1.25.
        return adValue * 1000.0;
    }

    @Override
    public String getAdapterName() { return adapterName; }

    @Override
    public void registerCallback(IMLADSMaxFloorHandlerCallback callback) {
        this.callback = callback;
    }

    /**
     * One shared instance, attached to each ad as it loads.
     */
    private final FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
        @Override
        public void onAdShowedFullScreenContent() {
            new Thread(() -> {
                if (callback != null) {
                    callback.onAdPresented(MLADSPBMaxFloorInterstitialHandlerAdmob.this);
                }
            }).start();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            // Cleared before the callback thread starts, so a load issued from onAdDismissed
            // requests a new ad. adValue is reset only after the callback returns, so getAdValue
            // inside onAdDismissed still returns the old value.
            interstitialAd = null;

            new Thread(() -> {
                if (callback != null) {
                    callback.onAdDismissed(MLADSPBMaxFloorInterstitialHandlerAdmob.this);
                }

                adValue = 0.0;
            }).start();
        }


        @Override
        public void onAdFailedToShowFullScreenContent(AdError adError) {
            // Resets the value before notifying, and reports the failure as onAdDismissed, so
            // callers take the same path as for a dismissal.
            interstitialAd = null;
            adValue = 0.0;

            new Thread(() -> {
                if (callback != null) {
                    callback.onAdDismissed(MLADSPBMaxFloorInterstitialHandlerAdmob.this);
                }
            }).start();
        }

        @Override
        public void onAdImpression() {

        }

        @Override
        public void onAdClicked() {

        }
    };

    /**
     * Runs the getter on the UI thread through a FutureTask and waits for it with get(). If
     * interstitialAd is null, the NullPointerException surfaces as an ExecutionException, and null
     * is returned.
     */
    public ResponseInfo getResponseInfo(Activity activity) {
        FutureTask<ResponseInfo> getResponse = new FutureTask<>(new Callable<ResponseInfo>() {
            @Override
            public ResponseInfo call() {
                return interstitialAd.getResponseInfo();
            }
        });
        activity.runOnUiThread(getResponse);

        ResponseInfo responseInfo = null;
        try {
            responseInfo = getResponse.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return responseInfo;
    }
}
