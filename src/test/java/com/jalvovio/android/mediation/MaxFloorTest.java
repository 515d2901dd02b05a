/*
 * Robolectric tests for the PB-MAX floor mediation. Most tests start the network through TestHost,
 * with the main units priced in the static AdServer eCPM table, then load an interstitial or
 * rewarded ad and read which ad was shown from the host's paid event. Each waterfall item puts its
 * own unit's eCPM in that table, so a floored load fills only when that eCPM reaches the floor
 * asked for. Other tests drive MLADSPBMaxFloorWaterfallManager or a single AdMob or AppLovin
 * handler directly and count their callbacks. Because the main looper is paused, results are
 * checked only after TestHost's await, settle or passTime has run the pending work.
 */
package com.jalvovio.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallPerNetwork;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.MLADSPBMaxFloorMediation;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorAdHandler;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorHandlerCallback;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.MLADSPBMaxFloorWaterfallManager;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation.MLADSPBMaxFloorInterstitialHandlerAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation.MLADSPBMaxFloorRewardedHandlerApplovin;
import com.jalvovio.android.mediation.implementation.type.MLADSInterstitial;
import com.jalvovio.android.mediation.implementation.type.MLADSRewarded;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import adserver.AdServer;

/**
 * After the MAX main ad loads, the handlers whose floor is above its CPM are tried, and a
 * loaded one is shown instead of it. Floors and the main ad's CPM are in USD per thousand; an
 * AdMob handler fills when its unit's eCPM reaches the floor it asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class MaxFloorTest
{
    /**
     * Network tag of the AdMob side, so its events read "loaded 0.005 " followed by this class
     * name; the MAX side reports "AppLovin".
     */
    private static final String ADMOB = AdMobAdapter.class.getName();

    private Activity activity;
    /**
     * JUnit makes a new test instance for each test method, so every test gets a new host whose
     * events start empty.
     */
    private final TestHost host = new TestHost();

    @Before
    public void setUp()
    {
        // The eCPM table is static and outlives a test; clearing it stops units registered by an
        // earlier test from filling here.
        AdServer.ECPM.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void waterfallAdAboveTheMainAdsCpmIsShownInsteadOfIt()
    {
        // Main units are at 2.0. The AdMob unit is asked for 5.0 and has 6.0, so it fills: the
        // loaded event reports the floor, 5.0 / 1000 = 0.005, and the paid event the unit's eCPM,
        // 6.0 / 1000 USD = 6000 micros.
        MLADSConfig config = TestHost.config(2.0);
        config.interstitialWaterfallPerNetwork = perNetwork("admob", TestHost.item("floor-admob", 5.0, 6.0));
        MLADSInterstitial interstitial = interstitial(config);
        load(interstitial);

        host.awaitEvent("loaded 0.005 " + ADMOB);
        assertEquals("paid 6000 USD " + ADMOB, show(interstitial));
    }

    @Test
    public void waterfallGoesDownFromTheHighestFloorPastNoFillsAndLeavesOutUnknownNetworks()
    {
        // From 8.0 down: the MAX unit gets no fill at 8.0, the AdMob one at 5.0 fills before 3.0
        // is tried; the unknown network's unit is left out
        MLADSConfig config = TestHost.config(2.0);
        config.interstitialWaterfall = TestHost.waterfall(TestHost.item("floor-max", 8.0, 7.0));
        // The items are listed out of floor order. The expected 6000 shows the 5.0 floor was tried
        // before the 3.0 one, whose unit would have paid 9000.
        config.interstitialWaterfallPerNetwork = perNetwork("admob", TestHost.item("floor-admob-3", 3.0, 9.0), TestHost.item("floor-admob-5", 5.0, 6.0));
        // addAll works because perNetwork returns a resizable ArrayList.
        config.interstitialWaterfallPerNetwork.addAll(perNetwork("unknown", TestHost.item("floor-unknown", 10.0, 20.0)));
        MLADSInterstitial interstitial = interstitial(config);
        load(interstitial);

        host.awaitEvent("loaded 0.005 " + ADMOB);
        assertEquals("paid 6000 USD " + ADMOB, show(interstitial));
    }

    @Test
    public void waterfallEndsWithNoAdAtTheFirstFloorNotAboveTheMainAdsCpm()
    {
        MLADSConfig config = TestHost.config(4.0);
        // The floor equals the main ad's CPM of 4.0, so it is not above it and the run ends before
        // this unit, even though its 10.0 eCPM would fill; the main ad pays 4000 micros.
        config.interstitialWaterfallPerNetwork = perNetwork("admob", TestHost.item("floor-admob", 4.0, 10.0));
        MLADSInterstitial interstitial = interstitial(config);
        load(interstitial);

        assertEquals("paid 4000 USD AppLovin", show(interstitial));
    }

    @Test
    public void dismissedWaterfallAdIsLoadedAgainWithTheMainAdStillLoaded()
    {
        MLADSConfig config = TestHost.config(2.0);
        config.interstitialWaterfallPerNetwork = perNetwork("admob", TestHost.item("floor-admob", 5.0, 6.0));
        MLADSInterstitial interstitial = interstitial(config);
        load(interstitial);
        host.awaitEvent("loaded 0.005 " + ADMOB);
        show(interstitial);
        // Cleared so that the awaits below match only events from the reload, not the first load's
        // "loaded" and "paid".
        host.events.clear();

        // The reload after the close finds the main ad still loaded and runs the waterfall again
        TestHost.passTime(Duration.ofSeconds(1));
        host.awaitEvent("loaded 0.005 " + ADMOB);
        assertEquals("paid 6000 USD " + ADMOB, show(interstitial));
    }

    @Test
    public void interstitialMadeAgainWhileItsMainAdLoadsStillShowsIt()
    {
        // The ad is made again before the first main ad's load has answered
        MLADSInterstitial interstitial = interstitial(TestHost.config(2.0));
        interstitial.createNewAd();
        load(interstitial);

        // No waterfall items are set, so the only ad to show is the main one at a CPM of 2.0,
        // which pays 2000 micros.
        assertEquals("paid 2000 USD AppLovin", show(interstitial));
    }

    @Test
    public void rewardedWaterfallAdIsShownWithItsReward()
    {
        MLADSConfig config = TestHost.config(2.0);
        config.rewardedAdUnit = "floor-rewarded";
        // config() priced only its own four units, so the replacement rewarded unit must be put in
        // the table here.
        AdServer.ECPM.put(config.rewardedAdUnit, 2.0);
        config.rewardedWaterfallPerNetwork = perNetwork("admob", TestHost.item("floor-rewarded-admob", 5.0, 6.0));
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxFloorMediation.NAME, activity, config);
        MLADSRewarded rewarded = host.rewarded(activity, network);
        rewarded.createNewAd();
        // The rewarded path has no load helper, so waiting for the AdMob loaded event makes sure
        // the run has filled before show.
        host.awaitEvent("loaded 0.005 " + ADMOB);

        assertTrue(rewarded.show());
        host.awaitEvent("reward");
        host.awaitEvent("closed");
        // There is exactly one paid event and it comes from AdMob, so the main MAX ad was not
        // shown as well.
        assertEquals(Arrays.asList("paid 6000 USD " + ADMOB), paid());
    }

    @Test
    public void noRunStartsWhileOneRunsOrWhileTheWaterfallAdIsLoaded()
    {
        // The 5.0 floor gets no fill from its unit's 4.0 eCPM, the 3.0 floor does
        List<IMLADSMaxFloorAdHandler> received = new ArrayList<>();
        MLADSPBMaxFloorWaterfallManager manager = manager(received, TestHost.item("floor-a", 5.0, 4.0), TestHost.item("floor-b", 3.0, 4.0));
        // The main CPM of 1.0 is below both floors, so the run starts at 5.0, gets no fill, and
        // moves on to 3.0.
        manager.tryToStartWaterfall(activity, 1.0);
        // Started now, a run would end at the 3.0 floor with no ad
        manager.tryToStartWaterfall(activity, 3.5);
        TestHost.settle();
        // There is one fill only: the second call neither started a run nor added a handler, and
        // the 3.0 handler is kept as minFloorAd.
        assertEquals(1, received.size());
        assertSame(received.get(0), manager.minFloorAd);
        assertEquals(3.0, manager.minFloorAd.getCpmFloor(), 1e-9);

        // With a waterfall ad loaded, a new call starts no run, so minFloorAd stays the same
        // object.
        manager.tryToStartWaterfall(activity, 1.0);
        assertSame(received.get(0), manager.minFloorAd);
    }

    @Test
    public void destroyEndsARunAndDestroysTheAdsButKeepsTheHandlers()
    {
        List<IMLADSMaxFloorAdHandler> received = new ArrayList<>();
        // Floor 5.0 against eCPM 6.0, so the single item fills.
        MLADSPBMaxFloorWaterfallManager manager = manager(received, TestHost.item("floor-a", 5.0, 6.0));
        manager.tryToStartWaterfall(activity, 1.0);
        TestHost.settle();
        IMLADSMaxFloorAdHandler handler = manager.minFloorAd;
        // destroy clears minFloorAd and destroys the handler's ad, so isLoaded turns false.
        manager.destroy();
        assertNull(manager.minFloorAd);
        assertFalse(handler.isLoaded());

        // The fill of a run ended by destroy is not passed on
        manager.tryToStartWaterfall(activity, 1.0);
        // Called right after the start, before settle lets the load answer; received keeps only
        // its first entry.
        manager.destroy();
        TestHost.settle();
        assertNull(manager.minFloorAd);
        assertEquals(1, received.size());

        manager.tryToStartWaterfall(activity, 1.0);
        TestHost.settle();
        // The same handler object fills again, which shows destroy kept it for later runs.
        assertSame(handler, manager.minFloorAd);
    }

    @Test
    public void showAndDestroyBeforeTheFirstLoadFindNoAd()
    {
        // createNewAd is never called, so nothing is loaded.
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxFloorMediation.NAME, activity, TestHost.config(2.0));

        // show on the network's own ads returns false when no ad is there.
        assertFalse(network.getInterstitial().show(activity));
        assertFalse(network.getRewarded().show(activity));
        // These destroys pass as long as they do not throw.
        host.interstitial(activity, network).destroy();
        host.rewarded(activity, network).destroy();
    }

    @Test
    public void loadWithoutAnActivityKeepsTheEarlierOne()
    {
        MLADSConfig config = TestHost.config(2.0);
        // With their units out of the table, the first loads get no fill.
        AdServer.ECPM.remove(config.interstitialAdUnit);
        AdServer.ECPM.remove(config.rewardedAdUnit);
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxFloorMediation.NAME, activity, config);
        host.interstitial(activity, network).createNewAd();
        host.rewarded(activity, network).createNewAd();
        TestHost.settle();

        AdServer.ECPM.put(config.interstitialAdUnit, 2.0);
        AdServer.ECPM.put(config.rewardedAdUnit, 2.0);
        // load(null) passes no activity; the loaded events that follow show the loads went ahead
        // with the activity given earlier.
        network.getInterstitial().load(null);
        network.getRewarded().load(null);
        // Two events at 2.0 / 1000 = 0.002, one for each format, both under the AppLovin tag.
        TestHost.await(() -> host.count("loaded 0.002 AppLovin") == 2);
    }

    @Test
    public void admobHandlerSendsOneRequestAtATime()
    {
        List<String> events = new ArrayList<>();
        MLADSPBMaxFloorInterstitialHandlerAdmob handler = new MLADSPBMaxFloorInterstitialHandlerAdmob();
        // 6.0 reaches the 5.0 floor, so a request fills.
        AdServer.ECPM.put("floor-admob", 6.0);
        handler.initialize("floor-admob", null);
        handler.registerCallback(recorder(events));

        handler.loadWithMinFloor(activity, 5.0);
        // A second call while the first is pending; only one received event follows.
        handler.loadWithMinFloor(activity, 5.0);
        TestHost.settle();

        assertEquals(Arrays.asList("received"), events);
    }

    @Test
    public void applovinHandlerLoadsWithoutAFloorAfterAFlooredLoad()
    {
        List<String> events = new ArrayList<>();
        MLADSPBMaxFloorRewardedHandlerApplovin handler = new MLADSPBMaxFloorRewardedHandlerApplovin();
        // The MAX unit is at 2.0, below the 5.0 floor, so the floored load fails and the later
        // unfloored load fills.
        AdServer.ECPM.put("floor-rewarded-max", 2.0);
        handler.initialize("floor-rewarded-max", null);
        handler.registerCallback(recorder(events));

        handler.loadWithMinFloor(activity, 5.0);
        TestHost.settle();
        handler.load(activity);
        TestHost.settle();
        handler.destroy();

        assertEquals(Arrays.asList("failed", "received"), events);
    }

    /**
     * Starts the floor mediation and wraps its interstitial for this host; no ad is made yet.
     */
    private MLADSInterstitial interstitial(MLADSConfig config)
    {
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxFloorMediation.NAME, activity, config);
        MLADSInterstitial interstitial = host.interstitial(activity, network);
        return interstitial;
    }

    /**
     * Makes the interstitial's ad and waits for the main ad and a waterfall run that follows it.
     */
    private static void load(MLADSInterstitial interstitial)
    {
        interstitial.createNewAd();
        TestHost.await(() -> interstitial.isLoaded);
        // await can return as soon as isLoaded holds; settle then idles about 100 ms of real time
        // (20 rounds of 5 ms) so that the run's hops between threads can end.
        TestHost.settle();
    }

    /**
     * Shows the interstitial and returns its paid event, which tells which ad was shown.
     */
    private String show(MLADSInterstitial interstitial)
    {
        assertTrue("show() found no ad to show", interstitial.show());
        // The "closed" prefix matches both "closed true" and "closed false".
        host.awaitEvent("closed");
        host.awaitEvent("paid");
        // Returns the first paid event; the test that shows twice clears events between the two
        // shows.
        return paid().get(0);
    }

    /**
     * A manager over AdMob interstitial handlers, whose fills are added to received.
     */
    private static MLADSPBMaxFloorWaterfallManager manager(List<IMLADSMaxFloorAdHandler> received, MLADSWaterfallItem... items)
    {
        MLADSPBMaxFloorWaterfallManager manager = new MLADSPBMaxFloorWaterfallManager();
        // Only the AdMob interstitial handler is registered, and the items are added under
        // "admob".
        manager.registerHandlerImplementation(new MLADSPBMaxFloorInterstitialHandlerAdmob());
        manager.addWaterfallItems("admob", TestHost.waterfall(items), new MLADSPBMaxFloorWaterfallManager.MLADSPBMaxFloorWaterfallItemCallback()
        {
            // Only fills are recorded; the other events are ignored here.
            public void onAdReceived(IMLADSMaxFloorAdHandler handler) { received.add(handler); }
            public void onAdPresented(IMLADSMaxFloorAdHandler handler) { }
            public void onAdDismissed(IMLADSMaxFloorAdHandler handler) { }
            public void onAdPaid(IMLADSMaxFloorAdHandler handler, long valueInMicros, String currencyCode, String adapterName) { }
            public void onRewardUser(IMLADSMaxFloorAdHandler handler) { }
        });
        return manager;
    }

    /**
     * A handler callback that adds "received" or "failed" to events for each load's answer.
     */
    private static IMLADSMaxFloorHandlerCallback recorder(List<String> events)
    {
        return new IMLADSMaxFloorHandlerCallback()
        {
            public void onAdReceived(IMLADSMaxFloorAdHandler handler) { events.add("received"); }
            public void onAdFailed(IMLADSMaxFloorAdHandler handler, String errorMessage) { events.add("failed"); }
            public void onAdPresented(IMLADSMaxFloorAdHandler handler) { }
            public void onAdDismissed(IMLADSMaxFloorAdHandler handler) { }
            public void onAdPaid(IMLADSMaxFloorAdHandler handler, long valueInMicros, String currencyCode, String adapterName) { }
            public void onAdClicked(IMLADSMaxFloorAdHandler handler) { }
            public void onRewardUser(IMLADSMaxFloorAdHandler handler) { }
        };
    }

    private static ArrayList<MLADSWaterfallPerNetwork> perNetwork(String network, MLADSWaterfallItem... items)
    {
        MLADSWaterfallPerNetwork perNetwork = new MLADSWaterfallPerNetwork();
        perNetwork.network = network;
        perNetwork.waterfall = TestHost.waterfall(items);
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList that callers
        // can extend.
        return new ArrayList<>(Arrays.asList(perNetwork));
    }

    private List<String> paid()
    {
        // events is a CopyOnWriteArrayList, so the stream runs over a snapshot even while reports
        // are still being added.
        return host.events.stream().filter(e -> e.startsWith("paid")).collect(Collectors.toList());
    }
}
