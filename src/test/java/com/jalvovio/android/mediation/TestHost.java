package com.jalvovio.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.jalvovio.android.mediation.implementation.mediation.max.MLADSMaxMediation;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.MLADSPBMaxMediation;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.MLADSPBMaxFloorMediation;
import com.jalvovio.android.mediation.implementation.type.MLADSBanner;
import com.jalvovio.android.mediation.implementation.type.MLADSInterstitial;
import com.jalvovio.android.mediation.implementation.type.MLADSMrec;
import com.jalvovio.android.mediation.implementation.type.MLADSRewarded;
import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The Unity host's part for the tests and the example: it starts a network through MLADSMediation
 * and records what the wrappers report. Under Robolectric the main looper is paused, so waiting
 * idles it while the code hops between new threads and the main thread.
 */
public class TestHost
{
    public static final String[] NETWORKS = { MLADSAdmobMediation.NAME, MLADSMaxMediation.NAME, MLADSPBMaxMediation.NAME, MLADSPBMaxFloorMediation.NAME };

    /**
     * The events a host callback received, in order, such as "loaded 0.0 AppLovin" or "closed".
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public static void registerAll()
    {
        MLADSAdmobMediation.Register();
        MLADSMaxMediation.Register();
        MLADSPBMaxMediation.Register();
        MLADSPBMaxFloorMediation.Register();
    }

    /**
     * A config with one ad unit per format, each in the ad server's table at this eCPM.
     */
    public static MLADSConfig config(double ecpm)
    {
        MLADSConfig config = new MLADSConfig();
        config.bannerAdUnit = "banner-unit";
        config.mrecAdUnit = "mrec-unit";
        config.interstitialAdUnit = "interstitial-unit";
        config.rewardedAdUnit = "rewarded-unit";
        for (String unit : new String[] { config.bannerAdUnit, config.mrecAdUnit, config.interstitialAdUnit, config.rewardedAdUnit })
        {
            AdServer.ECPM.put(unit, ecpm);
        }
        return config;
    }

    /**
     * Starts the network registered under this name, as the host does, and waits until it has
     * started.
     */
    public static IMLADSMediationNetwork start(String name, Activity activity, MLADSConfig config)
    {
        UnityPlayer.currentActivity = activity;
        registerAll();
        AtomicReference<String> result = new AtomicReference<>();
        MLADSMediation.INSTANCE.initialize(name, activity, config, started -> result.set("started"), result::set);
        await(() -> result.get() != null);
        if (!"started".equals(result.get()))
        {
            throw new AssertionError(result.get());
        }
        return MLADSMediation.INSTANCE.currentNetwork;
    }

    /**
     * The wrappers, made as the host makes them over the network's ads, reporting to this host.
     */
    public MLADSBanner banner(Activity activity, IMLADSMediationNetwork network, int refreshInterval)
    {
        MLADSBanner banner = new MLADSBanner();
        banner.initialize(activity);
        banner.callback = bannerCallback;
        banner.createNetworkBanner(network.getBanner(), refreshInterval);
        return banner;
    }

    public MLADSMrec mrec(Activity activity, IMLADSMediationNetwork network)
    {
        MLADSMrec mrec = new MLADSMrec();
        mrec.initialize(activity);
        mrec.callback = mrecCallback;
        mrec.createNetworkMrec(network.getMrec());
        return mrec;
    }

    public MLADSInterstitial interstitial(Activity activity, IMLADSMediationNetwork network)
    {
        MLADSInterstitial interstitial = new MLADSInterstitial();
        interstitial.initialize(activity);
        interstitial.callback = interstitialCallback;
        interstitial.createNetworkInterstitial(network.getInterstitial());
        return interstitial;
    }

    public MLADSRewarded rewarded(Activity activity, IMLADSMediationNetwork network)
    {
        MLADSRewarded rewarded = new MLADSRewarded();
        rewarded.initialize(activity);
        rewarded.callback = rewardedCallback;
        rewarded.createNetworkRewarded(network.getRewarded());
        return rewarded;
    }

    /**
     * Idles the main looper until the condition holds, for at most 5 s of real time.
     */
    public static void await(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > deadline)
            {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    /**
     * Lets the main looper's clock run on, then lets the threads it started finish.
     */
    public static void passTime(Duration duration)
    {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    /**
     * Idles the main looper for a while of real time, so that pending hops between threads end.
     */
    public static void settle()
    {
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(5);
        }
    }

    public boolean has(String event)
    {
        return events.stream().anyMatch(e -> e.startsWith(event));
    }

    public void awaitEvent(String event)
    {
        await(() -> has(event));
    }

    /**
     * A waterfall item; its ad unit fills at this eCPM, or not at all for 0.
     */
    public static MLADSWaterfallItem item(String adUnit, double floorPrice, double ecpm)
    {
        if (ecpm > 0)
        {
            AdServer.ECPM.put(adUnit, ecpm);
        }
        MLADSWaterfallItem item = new MLADSWaterfallItem();
        item.adUnit = adUnit;
        item.floorPrice = floorPrice;
        return item;
    }

    public static ArrayList<MLADSWaterfallItem> waterfall(MLADSWaterfallItem... items)
    {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Follows an ad whose ad unit is not in the table: its failed loads are retried 2, 4, 8, 16,
     * 32, 64 and 64 s later, and the last one is filled. After that load, the retry of a new
     * failed load waits 2 s again.
     */
    public static void assertBackoff(String adUnit, TestHost host, Runnable createNewAd)
    {
        for (long seconds : new long[] { 2, 4, 8, 16, 32, 64 })
        {
            assertEquals(seconds * 1000, awaitDelayedPost());
            TestHost.passTime(Duration.ofSeconds(seconds));
        }
        assertEquals(64000, awaitDelayedPost());
        AdServer.ECPM.put(adUnit, 4.0);
        TestHost.passTime(Duration.ofSeconds(64));
        TestHost.await(() -> host.count("loaded") == 1);

        AdServer.ECPM.remove(adUnit);
        createNewAd.run();
        assertEquals(2000, awaitDelayedPost());
        AdServer.ECPM.put(adUnit, 4.0);
        TestHost.passTime(Duration.ofSeconds(2));
        TestHost.await(() -> host.count("loaded") == 2);
    }

    /**
     * Waits until a task is due later on the main looper, such as the retry of a failed load, and
     * returns how long it has to wait.
     */
    public static long awaitDelayedPost()
    {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        TestHost.await(() -> looper.getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
        return looper.getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    /**
     * The position helper's container: the last view added over the activity's content.
     */
    public static FrameLayout container(Activity activity)
    {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    public long count(String event)
    {
        return events.stream().filter(e -> e.startsWith(event)).count();
    }

    public static void assertPlaced(View adView, int gravity, int leftMargin, int topMargin)
    {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adView.getLayoutParams();
        assertEquals(gravity, params.gravity);
        assertEquals(leftMargin, params.leftMargin);
        assertEquals(topMargin, params.topMargin);
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    public final IMLADSBannerCallback bannerCallback = new IMLADSBannerCallback()
    {
        public void onAdLoaded(float revenue, String networkTag) { events.add("loaded " + revenue + " " + networkTag); }
        public void onPresentScreen() { events.add("present"); }
        public void onDismissScreen() { events.add("dismiss"); }
        public void onPaidEvent(long micros, String currency, String networkTag) { events.add("paid " + micros + " " + currency + " " + networkTag); }
    };

    public final IMLADSMrecCallback mrecCallback = new IMLADSMrecCallback()
    {
        public void onAdLoaded(float revenue, String networkTag) { events.add("loaded " + revenue + " " + networkTag); }
        public void onPaidEvent(long micros, String currency, String networkTag) { events.add("paid " + micros + " " + currency + " " + networkTag); }
    };

    public final IMLADSInterstitialCallback interstitialCallback = new IMLADSInterstitialCallback()
    {
        public void onAdLoaded(float revenue, String networkTag) { events.add("loaded " + revenue + " " + networkTag); }
        public void onAdOpening() { events.add("opening"); }
        public void onAdClosed(boolean completelyWatched) { events.add("closed " + completelyWatched); }
        public void onPaidEvent(long micros, String currency, String networkTag) { events.add("paid " + micros + " " + currency + " " + networkTag); }
    };

    public final IMLADSRewardedCallback rewardedCallback = new IMLADSRewardedCallback()
    {
        public void onAdLoaded(float revenue, String networkTag) { events.add("loaded " + revenue + " " + networkTag); }
        public void onAdOpening() { events.add("opening"); }
        public void onAdClosed(boolean closedByUser) { events.add("closed " + closedByUser); }
        public void onRewardUser() { events.add("reward"); }
        public void onPaidEvent(long micros, String currency, String networkTag) { events.add("paid " + micros + " " + currency + " " + networkTag); }
    };
}
