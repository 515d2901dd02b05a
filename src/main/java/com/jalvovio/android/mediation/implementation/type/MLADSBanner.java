package com.jalvovio.android.mediation.implementation.type;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowMetrics;

import com.jalvovio.android.mediation.IMLADSBannerCallback;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.util.MLADSTimer;
import com.jalvovio.android.mediation.implementation.util.MLADSViewPositionHelper;
import com.google.android.gms.ads.AdSize;

import java.util.concurrent.TimeUnit;

/**
 * Wraps one network banner view. It sizes the view as an anchored adaptive banner for the current
 * window width and shows or hides it through the position helper. A timer reloads it, and failed
 * loads are retried with exponential backoff. Lifecycle callbacks keep the timer and the network
 * in step with the host activity.
 */
public class MLADSBanner implements IMLADSEventListener, Application.ActivityLifecycleCallbacks
{
    private final String logTag = getClass().getSimpleName();

    public IMLADSBannerCallback callback;

    // Ad/Activity
    private IMLADSAdView    networkBanner;
    private Activity        activity;

    // Ad size
    private int adWidthPixels;
    private int adHeightPixels;

    // Visibility & position
    private View                    loadedBannerAdView;
    private MLADSViewPositionHelper positionHelper;

    public boolean isLoaded;
    public boolean isAdCreated;
    public boolean isVisible;

    private boolean isOnBackground; // An "on background" flag so we don't resume the fresh ad after visible if the app is on background

    // Refresh
    private MLADSTimer  refreshTimer;

    // Retry
    private int     retryAttempt;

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

        // setupAdSize posts its work to the main thread before the block below, so the height is
        // set before the position helper is built from it. Swapping these two steps would build
        // the helper with a height of 0.
        setupAdSize();

        // These methods must be called in the main thread
        activity.runOnUiThread(() ->
        {
            // Only the first call builds the helper. Later calls keep the first activity and
            // height.
            if (positionHelper == null)
            {
                positionHelper = new MLADSViewPositionHelper(activity, adHeightPixels);
            }
        });
    }

    /**
     * The <code>createNetworkBanner()</code> method is used to set the <code>IMLADSAdView</code> object that will serve as
     * content for this ad view.
     *
     * @param bannerAdView  the <code>IMLADSAdView</code> object that serves as content to this banner ad view.
     * @param refreshInterval    this specifies the interval between ad loads. If = or < 0
     *                          automatic refresh will be disabled.
     */
    public void createNetworkBanner(IMLADSAdView bannerAdView, int refreshInterval)
    {
        if (bannerAdView == null)
        {
            return;
        }

        networkBanner = bannerAdView;
        networkBanner.setEventListener(this);

        // An interval of zero or less leaves refreshTimer null. Every timer use below checks for
        // null, so no automatic reload happens.
        if (refreshInterval > 0)
        {
            // Each tick runs loadNew, which stops the timer. It runs again only after show, or
            // after the activity resumes while the banner is visible.
            refreshTimer = new MLADSTimer(refreshInterval, this::loadNew);
        }

        // Events arrive for every activity of the application. The handlers below act only on the
        // activity passed to initialize, and stop at its destruction. A second call doesn't
        // register twice.
        activity.getApplication().unregisterActivityLifecycleCallbacks(this);
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * The <code>createNewAd()</code> method will initialize a new ad and load a new banner.
     */
    public void createNewAd()
    {
        if (networkBanner == null)
        {
            return;
        }

        // Recreating first destroys the previous ad, which also stops the refresh timer.
        if (isAdCreated)
        {
            destroy();
        }

        // This is set before the posted block runs, because loadNew returns early while
        // isAdCreated is false.
        isAdCreated = true;

        activity.runOnUiThread(() ->
        {
            // createNew must come before loadNew so that load() acts on the newly created view.
            networkBanner.createNew(activity);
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
        // This is cleared even without a network banner, so pending retries and timer ticks that
        // reach loadNew do nothing.
        isAdCreated = false;

        if (networkBanner == null)
        {
            return;
        }

        if (refreshTimer != null)
        {
            refreshTimer.stop();
        }

        // It must be called in the main thread
        activity.runOnUiThread(() -> networkBanner.destroy());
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
     * The <code>setVisible()</code> method is used to show or hide the ad view.<br>
     * <br>
     * If this ad view is set to automatic refresh, the respective timer will also be paused/resumed as needed.
     *
     * @param visible true to show, false to hide this ad view.
     */
    public void setVisible(boolean visible)
    {
        // Only a change of state acts. Repeated calls with the same value do nothing, so onShown
        // and onHidden reach the network once per transition.
        if (visible && !isVisible)
        {
            // show sets isVisible even if nothing has loaded yet, so the ad is displayed as soon
            // as didLoad delivers it.
            show();

            if (networkBanner != null)
            {
                activity.runOnUiThread(() -> networkBanner.onShown());
            }
        }
        else if (!visible && isVisible)
        {
            hide();

            if (networkBanner != null)
            {
                activity.runOnUiThread(() -> networkBanner.onHidden());
            }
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
    public void didLoad(String networkTag, float revenue, View bannerAdView)
    {
        isLoaded = true;
        // A success resets the backoff, so the next failure waits 2 seconds again.
        retryAttempt = 0;

        loadedBannerAdView = bannerAdView;

        // An ad loaded while hidden is kept in loadedBannerAdView and the network is told it is
        // hidden. setVisible(true) displays it later.
        if (isVisible)
        {
            show();
        }
        else
        {
            activity.runOnUiThread(()-> networkBanner.onHidden());
        }

        // Callbacks run on a new thread each time, never on the main thread. The order of separate
        // callbacks is therefore not guaranteed.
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

        // The delay doubles with each consecutive failure, capped at 2^6. Attempt 1 waits 2 s,
        // attempt 3 waits 8 s, and attempt 6 or later waits 64 s (64000 ms).
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));

        // The retry runs on the main looper. loadNew drops it if destroy ran in the meantime.
        new Handler(Looper.getMainLooper()).postDelayed(this::loadNew, delayMillis);
    }

    @Override
    public void willPresent()
    {
        new Thread(() ->
        {
            if (callback != null)
            {
                callback.onPresentScreen();
            }
        }).start();
    }

    @Override
    public void didDismiss(boolean closedByUser)
    {
        new Thread(() ->
        {
            if (callback != null)
            {
                callback.onDismissScreen();
            }
        }).start();
    }

    @Override
    public void didRewardUser()
    {
        // No rewards on banners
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
            // The flag is cleared even when hidden, so a later show can resume the timer.
            isOnBackground = false;
            if (isVisible)
            {
                if (refreshTimer != null)
                {
                    refreshTimer.resume();
                }

                if (networkBanner != null)
                {
                    networkBanner.onActivityResumed(activity);
                }
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        if (this.activity == activity)
        {
            isOnBackground = true;
            // Nothing is paused while hidden, since hide already paused the timer.
            if (isVisible)
            {
                if (refreshTimer != null)
                {
                    refreshTimer.pause();
                }

                if (networkBanner != null)
                {
                    networkBanner.onActivityPaused(activity);
                }
            }
        }
    }

    /**
     * Called by the refresh timer, by retries and by createNewAd. It stops the timer so that no
     * refresh fires while this load is pending.
     */
    private void loadNew()
    {
        if (!isAdCreated)
        {
            return;
        }

        if (refreshTimer != null)
        {
            refreshTimer.stop();
        }

        // It must be called in the main thread
        activity.runOnUiThread(() ->
        {
            if (networkBanner != null)
            {
                networkBanner.load();
            }
        });
    }

    private void show()
    {
        isVisible = true;

        // isVisible is already set at this point, so a later didLoad still shows the ad.
        if (loadedBannerAdView == null || positionHelper == null)
        {
            return;
        }

        // It must be called in the main thread
        activity.runOnUiThread(() -> positionHelper.showAdView(loadedBannerAdView));

        // The timer stays paused while the app is in the background. onActivityResumed resumes it
        // later.
        if (refreshTimer != null && !isOnBackground)
        {
            refreshTimer.resume();
        }
    }

    private void hide()
    {
        isVisible = false;

        if (loadedBannerAdView == null || positionHelper == null)
        {
            return;
        }

        // It must be called in the main thread
        activity.runOnUiThread( ()-> positionHelper.hideAdView());

        if (refreshTimer != null)
        {
            refreshTimer.pause();
        }
    }

    /**
     * The width is the full window width: WindowMetrics bounds on API 30 and later, display
     * metrics otherwise. The values are written on the main thread, so they read 0 until the
     * posted block has run.
     */
    private void setupAdSize()
    {
        if (activity == null)
        {
            return;
        }

        activity.runOnUiThread(() ->
        {
            DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();

            adWidthPixels = displayMetrics.widthPixels;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                WindowMetrics metrics = activity.getWindowManager().getCurrentWindowMetrics();
                adWidthPixels = metrics.getBounds().width();
            }

            // For example, 1080 px at density 2.75 gives 392.7 dp, which is passed as 392.
            float adWidthDp = adWidthPixels / displayMetrics.density;

            AdSize adaptiveSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) adWidthDp);
            adHeightPixels = adaptiveSize.getHeightInPixels(activity);
        });
    }
}
