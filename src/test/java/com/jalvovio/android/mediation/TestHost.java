package com.jalvovio.android.mediation;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.jalvovio.android.mediation.implementation.mediation.max.MLADSMaxMediation;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.MLADSPBMaxMediation;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.MLADSPBMaxFloorMediation;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;
import java.util.ArrayList;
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

    public static ArrayList<MLADSWaterfallItem> waterfall(String adUnit, double floorPrice)
    {
        MLADSWaterfallItem item = new MLADSWaterfallItem();
        item.adUnit = adUnit;
        item.floorPrice = floorPrice;
        ArrayList<MLADSWaterfallItem> waterfall = new ArrayList<>();
        waterfall.add(item);
        return waterfall;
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
