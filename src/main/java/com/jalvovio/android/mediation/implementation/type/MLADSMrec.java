package com.jalvovio.android.mediation.implementation.type;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.jalvovio.android.mediation.IMLADSMrecCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.util.MLADSViewPositionHelper;
import com.google.android.gms.ads.AdSize;

import java.util.concurrent.TimeUnit;

/**
 * Wraps one fixed-size medium rectangle view, shown through the position helper. There is no
 * refresh timer. A new ad is requested on each hide, with at most one request pending and only
 * after enough display time.
 */
public class MLADSMrec implements IMLADSEventListener, Application.ActivityLifecycleCallbacks
{
    private final String logTag = getClass().getSimpleName();

    public IMLADSMrecCallback callback;

    // Ad/Activity
    private IMLADSAdView    networkMrec;
    private Activity        activity;

    // Ad size
    private int adWidthPixels;
    private int adHeightPixels;

    // Visibility & position
    private View                    loadedMrecAdView;
    private MLADSViewPositionHelper positionHelper;

    public boolean isLoaded;
    public boolean isAdCreated;
    public boolean isVisible;

    private boolean isOnBackground; // An "on background" flag so we don't show the fresh ad if the app is on background
    private boolean isLoadingAd;

    // Retry
    private int     retryAttempt;

    // Rate control
    private long totalAdDisplayTime;
    private long lastAdDisplayTime;
    private static final long MIN_TIME_BETWEEN_ADS_MS = 2000;   // 2 seconds

    /**
     * The <code>initialize()</code> method is used to set the hosted activity that will serve as a reference to add
     * and remove the ad view.<br>
     * It also initializes the position helper with the appropriate ad view constraints.<br>
     * <br>
     * It must be called before any other method.
     *
     * @param activity the hosted activity.
     */
    public void initialize(Activity activity)
    {
        this.activity = activity;

        // setupAdSize runs synchronously here, so both sizes are set before the helper is built
        // from them.
        setupAdSize();

        // These methods must be called in the main thread
        activity.runOnUiThread(() ->
        {
            if (positionHelper == null)
            {
                positionHelper = new MLADSViewPositionHelper(activity, adWidthPixels, adHeightPixels);
            }
        });
    }

    /**
     * The <code>createNetworkMrec()</code> method is used to set the <code>IMLADSAdView</code> object that will serve as
     * content for this ad view.
     *
     * @param mrecAdView  the <code>IMLADSAdView</code> object that serves as content to this MREC ad view.
     */
    public void createNetworkMrec(IMLADSAdView mrecAdView)
    {
        if (mrecAdView == null)
        {
            return;
        }

        networkMrec = mrecAdView;
        networkMrec.setEventListener(this);

        // Events arrive for every activity of the application. The handlers below act only on the
        // activity passed to initialize, and stop at its destruction. A second call doesn't
        // register twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * The <code>createNewAd()</code> method will initialize a new ad and load a new MREC.
     */
    public void createNewAd()
    {
        if (networkMrec == null)
        {
            return;
        }

        if (isAdCreated)
        {
            destroy();
        }

        // This is set before the posted block, because loadNew returns early while isAdCreated is
        // false.
        isAdCreated = true;

        activity.runOnUiThread(() ->
        {
            // createNew must come before loadNew so that load() acts on the new view.
            networkMrec.createNew(activity);
            loadNew();
        });
    }

    /**
     * The <code>destroy()</code> method will make this ad view useless. It will remove it from the hosted activity
     * view hierarchy and then destroy it.<br>
     * <br>
     * A new ad view must be created if desired.
     */
    public void destroy()
    {
        // This is cleared even without a network view, so pending retries reaching loadNew do
        // nothing.
        isAdCreated = false;

        if (networkMrec == null)
        {
            return;
        }

        // It must be called in the main thread
        activity.runOnUiThread(() -> networkMrec.destroy());
    }

    /**
     * The <code>putOnTop()</code> method is used to place the ad view above all other views in the hosted activity
     * view hierarchy.
     */
    public void putOnTop()
    {
        // It must be called in the main thread
        activity.runOnUiThread(() ->
        {
            if (positionHelper != null)
            {
                positionHelper.putOnTop();
            }
        });
    }

    /**
     * The <code>putOnBottom()</code> method is used to place the ad view below all other views in the hosted activity
     * view hierarchy.
     */
    public void putOnBottom()
    {
        // It must be called in the main thread
        activity.runOnUiThread(() ->
        {
            if (positionHelper != null)
            {
                positionHelper.putOnBottom();
            }
        });
    }

    /**
     * The <code>setPosition()</code> method is used to place the ad view in a specific position.
     *
     * @param posX the x position.
     * @param posY the y position.
     */
    public void setPosition(int posX, int posY)
    {
        // It must be called in the main thread
        activity.runOnUiThread(() ->
        {
            if (positionHelper != null)
            {
                positionHelper.setPosition(posX, posY);
            }
        });
    }

    /**
     * The <code>setVisible()</code> method is used to show or hide the ad view.
     *
     * @param visible true to show, false to hide this ad view.
     */
    public void setVisible(boolean visible)
    {
        // Only a change of state acts. Repeated calls with the same value do nothing.
        if (visible && !isVisible)
        {
            show();
        }
        else if (!visible && isVisible)
        {
            hide();
        }
    }

    /**
     * The <code>getHeightInPixels()</code> method is used to get the assigned height in pixels for this ad view, depending
     * on the constraints passed upon initialization.
     *
     * @return the assigned height in pixels for the current screen settings.
     */
    public float getHeightInPixels()
    {
        return adHeightPixels;
    }

    /**
     * The <code>getWidthInPixels()</code> method is used to get the assigned width in pixels for this ad view, depending
     * on the constraints passed upon initialization.
     *
     * @return the assigned width in pixels for the current screen settings.
     */
    public float getWidthInPixels()
    {
        return adWidthPixels;
    }

    // IMLADSEventListener
    @Override
    public void didLoad(String networkTag, float revenue, View mrecAdView)
    {
        isLoaded = true;
        // The pending flag is cleared so the next hide can request another ad.
        isLoadingAd = false;
        retryAttempt = 0;
        resetTotalScreenTime();

        loadedMrecAdView = mrecAdView;

        // An ad loaded while hidden or in the background is kept. setVisible(true) or
        // onActivityResumed displays it.
        if (isVisible && !isOnBackground)
        {
            show();
        }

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
        // The pending flag is cleared before the retry is posted, otherwise loadNew would reject
        // the retry.
        isLoadingAd = false;
        retryAttempt++;

        // The delay doubles per consecutive failure with a cap: 2 s, 4 s, 8 s, up to 64 s from the
        // sixth attempt on.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, delayMillis);
    }

    @Override
    public void willPresent()
    {
        // No on-present event on MREC
    }

    @Override
    public void didDismiss(boolean closedByUser)
    {
        // No on-dismiss event on MREC
    }

    @Override
    public void didRewardUser()
    {
        // No rewards on MREC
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

    // Activity callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle bundle)
    {
        // Unused
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
        // Unused
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
        // Unused
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
        if (this.activity == activity)
        {
            destroy();
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle)
    {
        // Unused
    }


    @Override
    public void onActivityResumed(Activity activity)
    {
        if (this.activity == activity)
        {
            isOnBackground = false;
            if (isVisible)
            {
                // Resuming shows the stored view again, refreshes the show timestamp and calls
                // onShown again.
                show();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (this.activity == activity)
        {
            // Only the flag changes here. The view stays in place and the network is not told.
            isOnBackground = true;
        }
    }

    private void loadNew()
    {
        if (!isAdCreated)
        {
            return;
        }

        // At most one request is pending at a time. didLoad and didFailToLoad clear the flag.
        if (isLoadingAd)
        {
            return;
        }

        // A refused request is not retried here. The next hide or failure retry asks again.
        if (!canLoadNewAd())
        {
            return;
        }

        // It must be called in the main thread
        activity.runOnUiThread(() ->
        {
            if (networkMrec != null)
            {
                // Set on the main thread right before load, and only when a network view exists.
                isLoadingAd = true;
                networkMrec.load();
            }
        });
    }

    private void show()
    {
        isVisible = true;

        if (loadedMrecAdView == null || positionHelper == null)
        {
            return;
        }

        activity.runOnUiThread(() ->
        {
            positionHelper.showAdView(loadedMrecAdView);
            // The timestamp is taken when the view is actually shown. canLoadNewAd measures from
            // it.
            registerShowTimestamp();
            if (networkMrec != null)
            {
                networkMrec.onShown();
            }
        });
    }

    private void hide()
    {
        isVisible = false;

        if (loadedMrecAdView == null || positionHelper == null)
        {
            return;
        }

        activity.runOnUiThread(() ->
        {
            positionHelper.hideAdView();
            if (networkMrec != null)
            {
                networkMrec.onHidden();
            }
        });

        // Every hide asks for the next ad. Because isVisible is now false, that ad is stored and
        // shown on the next setVisible(true).
        loadNew();
    }

    private void setupAdSize()
    {
        if (activity == null)
        {
            return;
        }

        // A fixed 300x250 dp size. The pixel values scale with density, for example 750x625 px at
        // density 2.5.
        AdSize mrecSize = AdSize.MEDIUM_RECTANGLE;
        adHeightPixels = mrecSize.getHeightInPixels(activity);
        adWidthPixels = mrecSize.getWidthInPixels(activity);
    }

    private void registerShowTimestamp()
    {
        lastAdDisplayTime = System.currentTimeMillis();
    }

    private void resetTotalScreenTime()
    {
        totalAdDisplayTime = 0;
    }

    /**
     * Adds the time since lastAdDisplayTime to a running total and allows a load once the total
     * reaches 2000 ms. Every call adds to the total, even when it returns false. For example, a
     * total of 0 with the ad shown 1500 ms ago gives 1500, and the load is refused.
     */
    private boolean canLoadNewAd()
    {
        long currentDisplayTimestamp = System.currentTimeMillis();
        long displayTime = currentDisplayTimestamp - lastAdDisplayTime;
        totalAdDisplayTime += displayTime;

        return totalAdDisplayTime >= MIN_TIME_BETWEEN_ADS_MS;
    }
}
