package com.jalvovio.android.mediation.implementation.type;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvovio.android.mediation.IMLADSInterstitialCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;

import java.util.concurrent.TimeUnit;

/**
 * Wraps one fullscreen network interstitial. It loads the ad, reloads after each dismissal and
 * retries failed loads with exponential backoff. Callbacks go out on new threads.
 */
public class MLADSInterstitial implements IMLADSEventListener
{
    private final String logTag = getClass().getSimpleName();

    public IMLADSInterstitialCallback callback;

    // Ad/Activity
    private IMLADSAdFullscreen  networkInterstitial;
    private Activity            activity;

    public boolean isLoaded;
    public boolean isAdCreated;

    // Retry
    private int     retryAttempt;

    /**
     * The <code>initialize()</code> method is used to set the hosted activity that will serve as a reference to add
     * and remove the ad view.
     *
     * @param activity the hosted activity.
     */
    public void initialize(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * The <code>createNetworkInterstitial()</code> method is used to set the IMLADSAdFullscreen object that will serve as
     * content for this ad view.
     *
     * @param interstitialAd  the IMLADSAdFullscreen object that serves as content to this interstitial ad view.
     */
    public void createNetworkInterstitial(IMLADSAdFullscreen interstitialAd)
    {
        if (interstitialAd == null)
        {
            return;
        }

        networkInterstitial = interstitialAd;
        networkInterstitial.setEventListener(this);
    }

    /**
     * The <code>createNewAd()</code> method will initialize a new ad and load a new interstitial.
     */
    public void createNewAd()
    {
        if (networkInterstitial == null)
        {
            return;
        }

        if (isAdCreated)
        {
            // Recreating destroys the previous ad before the new load.
            destroy();
        }

        // This is set before the load is posted, so a retry from an early failure is not dropped
        // by loadNew.
        isAdCreated = true;

        activity.runOnUiThread(() -> networkInterstitial.load(activity));
    }

    /**
     * The <code>destroy()</code> method will make this ad view useless and destroy it.<br>
     * <br>
     * A new ad view must be created if desired.
     */
    public void destroy()
    {
        // This is cleared first, so pending retries and the reload after dismissal do nothing.
        isAdCreated = false;
        
        if (networkInterstitial == null)
        {
            return;
        }

        activity.runOnUiThread(() -> networkInterstitial.destroy());
    }

    /**
     * The <code>show()</code> method is used to show the ad (if possible, otherwise it will return false).
     *
     * @return true if possible to show the ad, false if no interstitial is loaded to be shown at this moment.
     */
    public boolean show()
    {
        // isLoaded is cleared only when the network reports a successful show. A failed show
        // changes nothing.
        if (isAdCreated && networkInterstitial != null && networkInterstitial.show(activity))
        {
            isLoaded = false;
            return true;
        }
        return false;
    }

    // IMLADSEventListener
    @Override
    public void didLoad(String networkTag, float revenue, View interstitialAd)
    {
        isLoaded = true;
        retryAttempt = 0;

        new Thread(() ->
        {
            if (callback != null)
            {
                callback.onAdLoaded(revenue, networkTag);
            }
        }).start();
    }

    @Override
    public void didFailToLoad(String error)
    {
        retryAttempt++;

        // The delay doubles per consecutive failure with a cap: 2 s, 4 s, 8 s, up to 64 s from the
        // sixth attempt on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, delayMillis);
    }

    @Override
    public void willPresent()
    {
        new Thread(() ->
        {
            if (callback != null)
            {
                callback.onAdOpening();
            }
        }).start();
    }

    /**
     * Every dismissal schedules the next load, whether or not the ad was completely watched.
     */
    @Override
    public void didDismiss(boolean completelyWatched)
    {
        // Wait briefly after the ad closes before loading the next one
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, 200);

        new Thread(() ->
        {
            if (callback != null)
            {
                callback.onAdClosed(completelyWatched);
            }
        }).start();
    }

    @Override
    public void didRewardUser()
    {
        // No rewards on interstitials
    }

    @Override
    public void onPaidEvent(long revenueInMicros, String currencyCode, String networkTag)
    {
        new Thread(() ->
        {
            if (callback != null)
            {
                callback.onPaidEvent(revenueInMicros, currencyCode, networkTag);
            }
        }).start();
    }

    /**
     * This is reached through the main-looper posts above. It calls load directly, without
     * runOnUiThread.
     */
    private void loadNew()
    {
        if (isAdCreated && networkInterstitial != null)
        {
            networkInterstitial.load(activity);
        }
    }
}
