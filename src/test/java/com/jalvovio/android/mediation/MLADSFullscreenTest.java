/*
 * Runs the interstitial and rewarded formats through every name in TestHost.NETWORKS, then checks
 * retry, reload after close and destroy through AdMob. Each test starts its own activity and
 * network. The static AdServer.ECPM table is the state they share. A test decides whether a load
 * can succeed by removing or putting its ad unit's entry before the next request runs.
 */
package com.jalvovio.android.mediation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.jalvovio.android.mediation.implementation.type.MLADSInterstitial;
import com.jalvovio.android.mediation.implementation.type.MLADSRewarded;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The interstitial and rewarded jobs through each network, and their rules: backoff, reload after
 * close, destroy.
 */
@RunWith(RobolectricTestRunner.class)
public class MLADSFullscreenTest
{
    /**
     * One host per test instance, used by the single-network tests; the per-network loop makes its
     * own.
     */
    private final TestHost host = new TestHost();

    @Before
    public void clearAdServer()
    {
        // AdServer.ECPM is static, so without this an entry put by one test would let another
        // test's first load succeed.
        AdServer.ECPM.clear();
    }

    @Test
    public void interstitialThroughEachNetwork()
    {
        throughEachNetwork("interstitial-unit");
    }

    @Test
    public void rewardedThroughEachNetwork()
    {
        throughEachNetwork("rewarded-unit");
    }

    @Test
    public void interstitialRetriesAfter2To64Seconds()
    {
        MLADSInterstitial interstitial = newInterstitial();
        // The whole backoff check is handed to TestHost.assertBackoff, with the unit name, this
        // test's host and the call that asks for a new ad.
        TestHost.assertBackoff("interstitial-unit", host, interstitial::createNewAd);
    }

    @Test
    public void rewardedRetriesAfter2To64Seconds()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        // Removed after the start, so the unit has no entry when createNewAd runs below.
        AdServer.ECPM.remove("rewarded-unit");
        MLADSRewarded rewarded = host.rewarded(activity, network);
        rewarded.createNewAd();

        TestHost.assertBackoff("rewarded-unit", host, rewarded::createNewAd);
    }

    @Test
    public void destroyDropsAPendingRetry()
    {
        MLADSInterstitial interstitial = newInterstitial();
        // The order matters: wait for the retry to be posted, destroy, then make the unit loadable
        // and pass 2 s. If isLoaded stays false, the posted retry brought in no ad after destroy.
        TestHost.awaitDelayedPost();
        interstitial.destroy();
        AdServer.ECPM.put("interstitial-unit", 4.0);
        TestHost.passTime(Duration.ofSeconds(2));
        assertFalse(interstitial.isLoaded);
    }

    @Test
    public void showFromTheHostsThreadThenDestroyShowsNothing() throws InterruptedException
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        MLADSRewarded rewarded = host.rewarded(activity, network);
        rewarded.createNewAd();
        TestHost.await(() -> rewarded.isLoaded);

        // The show is posted to the main thread, and the destroy runs before it
        Thread hostThread = new Thread(rewarded::show);
        // join makes sure show has returned on the other thread before destroy is called on this
        // one.
        hostThread.start();
        hostThread.join();
        rewarded.destroy();
        TestHost.settle();

        // settle lets queued work run; the test passes only if no "opening" event was recorded
        // afterwards.
        assertFalse(host.has("opening"));
    }

    /**
     * An interstitial through AdMob whose ad unit is not in the ad server's table yet.
     */
    private MLADSInterstitial newInterstitial()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        AdServer.ECPM.remove("interstitial-unit");
        MLADSInterstitial interstitial = host.interstitial(activity, network);
        interstitial.createNewAd();
        return interstitial;
    }

    /**
     * Per network: the first load fails and show answers false, the retry 2 s later loads, the
     * show reports opening, paid (and the reward) and close, and the ad reloads after the close.
     */
    private static void throughEachNetwork(String adUnit)
    {
        // The format comes from the unit's prefix: "rewarded-unit" takes the rewarded path and
        // "interstitial-unit" the interstitial path.
        boolean isRewarded = adUnit.startsWith("rewarded");

        for (String name : TestHost.NETWORKS)
        {
            // A fresh host per network makes count("loaded") == 2 below count only this network's
            // loads.
            TestHost host = new TestHost();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMLADSMediationNetwork network = TestHost.start(name, activity, TestHost.config(4.0));
            AdServer.ECPM.remove(adUnit);

            // These three handles let one loop body drive either format.
            BooleanSupplier isLoaded;
            BooleanSupplier show;
            Runnable destroy;
            if (isRewarded)
            {
                MLADSRewarded rewarded = host.rewarded(activity, network);
                rewarded.createNewAd();
                isLoaded = () -> rewarded.isLoaded;
                show = rewarded::show;
                destroy = rewarded::destroy;
            }
            else
            {
                MLADSInterstitial interstitial = host.interstitial(activity, network);
                interstitial.createNewAd();
                isLoaded = () -> interstitial.isLoaded;
                show = interstitial::show;
                destroy = interstitial::destroy;
            }

            TestHost.awaitDelayedPost();
            // The show is asked before the unit's entry is put back, while no ad has loaded, so it
            // must answer false.
            assertFalse(name, show.getAsBoolean());
            AdServer.ECPM.put(adUnit, 4.0);
            // The entry goes in before time passes, so the retry posted above can load.
            TestHost.passTime(Duration.ofSeconds(2));
            TestHost.await(isLoaded);
            host.awaitEvent("loaded");

            assertTrue(name, show.getAsBoolean());
            host.awaitEvent("opening");
            // With 4.0 in the table, the expected paid event text is "paid 4000 USD".
            host.awaitEvent("paid 4000 USD");
            host.awaitEvent("closed true");
            // Only the rewarded path waits for a "reward" event.
            if (isRewarded)
            {
                host.awaitEvent("reward");
            }

            TestHost.passTime(Duration.ofMillis(200));
            // After the close and 200 ms of passed time, a second "loaded" event for this host
            // shows the ad reloaded.
            TestHost.await(() -> host.count("loaded") == 2);
            assertTrue(name, isLoaded.getAsBoolean());

            // MAX keeps one rewarded ad per ad unit until it is destroyed
            destroy.run();
        }
    }
}
