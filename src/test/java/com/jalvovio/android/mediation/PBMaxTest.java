package com.jalvovio.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.MLADSPBMaxMediation;
import com.jalvovio.android.mediation.implementation.type.MLADSBanner;
import com.jalvovio.android.mediation.implementation.type.MLADSInterstitial;
import com.jalvovio.android.mediation.implementation.type.MLADSMrec;
import com.jalvovio.android.mediation.implementation.type.MLADSRewarded;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import adserver.AdServer;

/**
 * PB-MAX shows the AdMob waterfall ad when it pays more than the MAX reference ad, and a
 * banner goes back to MAX after 15 s on screen. The main units pay 4 USD per thousand, so MAX's
 * revenue is 0.004 an impression; the AdMob side's revenue is the floor of the unit that filled,
 * so the floors here are on that scale.
 */
@RunWith(RobolectricTestRunner.class)
public class PBMaxTest
{
    private static final String ADMOB       = AdMobAdapter.class.getName();
    private static final String MAX_LOADED  = "loaded 0.004 AppLovin";
    private static final String MAX_PAID    = "paid 4000 USD AppLovin";

    private Activity activity;
    private final TestHost host = new TestHost();

    @Before
    public void setUp()
    {
        AdServer.ECPM.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void interstitialShowsTheAdmobAdThatPaysMoreThanMax()
    {
        MLADSConfig config = TestHost.config(4.0);
        config.interstitialWaterfall = TestHost.waterfall(TestHost.item("admob-interstitial", 0.005, 5.0));
        MLADSInterstitial interstitial = interstitial(config);
        interstitial.createNewAd();

        assertEquals("paid 5000 USD " + ADMOB, show(interstitial));
    }

    @Test
    public void interstitialMadeAgainStillRequestsAdmob()
    {
        // Destroying the first AdMob waterfall must leave the config's list for the second one
        MLADSConfig config = TestHost.config(4.0);
        config.interstitialWaterfall = TestHost.waterfall(TestHost.item("admob-interstitial", 0.005, 5.0));
        MLADSInterstitial interstitial = interstitial(config);
        interstitial.createNewAd();
        TestHost.await(() -> interstitial.isLoaded);
        interstitial.createNewAd();
        TestHost.await(() -> loaded().size() == 2);

        assertEquals("paid 5000 USD " + ADMOB, show(interstitial));
    }

    @Test
    public void admobWaterfallGoesDownFromTheHighestFloorPastNoFillsToTheFirstFill()
    {
        MLADSConfig config = TestHost.config(4.0);
        config.interstitialWaterfall = TestHost.waterfall(TestHost.item("admob-c", 0.005, 7.0), TestHost.item("admob-a", 0.02, 0), TestHost.item("admob-b", 0.01, 8.0));
        MLADSInterstitial interstitial = interstitial(config);
        interstitial.createNewAd();

        assertEquals("paid 8000 USD " + ADMOB, show(interstitial));
    }

    @Test
    public void admobWaterfallStopsAtTheFirstFloorNotAboveMaxRaisedByTheUplift()
    {
        // 0.004 raised by 50 % is 0.006: after the 0.007 unit's no-fill, 0.005 is not tried
        MLADSConfig config = TestHost.config(4.0);
        config.waterfallUpliftPercentage = 0.5;
        config.interstitialWaterfall = TestHost.waterfall(TestHost.item("admob-low", 0.005, 9.0), TestHost.item("admob-high", 0.007, 0));
        MLADSInterstitial interstitial = interstitial(config);
        interstitial.createNewAd();

        assertEquals(MAX_PAID, show(interstitial));
    }

    @Test
    public void admobWaterfallTriesOnlyTheLowestFloorsAboveMaxByNumTries()
    {
        // Of the floors above 0.004, two tries start at 0.01; 0.003 is below and not counted
        MLADSConfig config = TestHost.config(4.0);
        config.waterfallNumTries = 2;
        config.interstitialWaterfall = TestHost.waterfall(TestHost.item("admob-a", 0.02, 9.0), TestHost.item("admob-b", 0.01, 8.0), TestHost.item("admob-c", 0.005, 7.0), TestHost.item("admob-d", 0.003, 6.0));
        MLADSInterstitial interstitial = interstitial(config);
        interstitial.createNewAd();

        assertEquals("paid 8000 USD " + ADMOB, show(interstitial));
    }

    @Test
    public void rewardedShowsTheAdmobAdThatPaysMoreWithItsReward()
    {
        MLADSConfig config = TestHost.config(4.0);
        config.rewardedAdUnit = "pbmax-rewarded";
        AdServer.ECPM.put(config.rewardedAdUnit, 4.0);
        config.rewardedWaterfall = TestHost.waterfall(TestHost.item("admob-rewarded", 0.005, 5.0));
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxMediation.NAME, activity, config);
        MLADSRewarded rewarded = host.rewarded(activity, network);
        rewarded.createNewAd();
        TestHost.await(() -> rewarded.isLoaded);
        TestHost.settle();

        assertTrue(rewarded.show());
        host.awaitEvent("reward");
        host.awaitEvent("closed");
        assertEquals(Arrays.asList("paid 5000 USD " + ADMOB), paid());
    }

    @Test
    public void mrecReportsTheAdmobAdThatPaysMoreAfterMax()
    {
        MLADSConfig config = TestHost.config(4.0);
        config.mrecWaterfall = TestHost.waterfall(TestHost.item("admob-mrec", 0.005, 5.0));
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxMediation.NAME, activity, config);
        MLADSMrec mrec = host.mrec(activity, network);
        mrec.createNewAd();
        mrec.setVisible(true);
        TestHost.await(() -> loaded().size() == 2);

        // Each report reaches the host on threads of its own, so their order isn't fixed
        assertEquals(Arrays.asList(MAX_LOADED, "loaded 0.005 " + ADMOB), loaded().stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void mrecReportsMaxWhenItPaysMoreThanTheLoadedAdmobAd()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        MLADSConfig config = TestHost.config(4.0);
        config.mrecWaterfall = TestHost.waterfall(TestHost.item("admob-mrec", 0.005, 5.0));
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxMediation.NAME, activity, config);
        MLADSMrec mrec = host.mrec(activity, network);
        // Both ads load in the background, so the AdMob MREC is never put on screen
        controller.pause();
        mrec.createNewAd();
        mrec.setVisible(true);
        TestHost.await(() -> loaded().size() == 2);

        // The hide asks MAX again, and it now pays more than the AdMob MREC
        AdServer.ECPM.put(config.mrecAdUnit, 6.0);
        mrec.setVisible(false);
        host.awaitEvent("loaded 0.006 AppLovin");
    }

    @Test
    public void bannerShowsTheAdmobAdAtTheNextRefreshAndGoesBackToMaxAfter15sOnScreen()
    {
        visibleBanner(10);

        // The refresh after 10 s finds the loaded AdMob banner paying more
        TestHost.passTime(Duration.ofSeconds(10));
        // The refresh at 20 s loads MAX again but leaves the AdMob banner on screen
        TestHost.passTime(Duration.ofSeconds(14));
        assertEquals(Arrays.asList(MAX_LOADED, "loaded 0.005 " + ADMOB), loaded());
        TestHost.passTime(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(MAX_LOADED, "loaded 0.005 " + ADMOB, MAX_LOADED), loaded());
    }

    @Test
    public void bannerCountsOnlyTheTimeTheAdmobAdIsVisible()
    {
        MLADSBanner banner = visibleBanner(60);
        // The refresh after 60 s puts the AdMob banner on screen, 10 s before it is hidden
        TestHost.passTime(Duration.ofSeconds(70));

        banner.setVisible(false);
        TestHost.passTime(Duration.ofMinutes(1));
        assertEquals(Arrays.asList(MAX_LOADED, "loaded 0.005 " + ADMOB), loaded());

        banner.setVisible(true);
        TestHost.passTime(Duration.ofSeconds(5));
        assertEquals(Arrays.asList(MAX_LOADED, "loaded 0.005 " + ADMOB, MAX_LOADED), loaded());
    }

    /**
     * A PB-MAX banner on screen with MAX loaded and an AdMob banner loaded that pays more.
     */
    private MLADSBanner visibleBanner(int refreshInterval)
    {
        MLADSConfig config = TestHost.config(4.0);
        config.bannerWaterfall = TestHost.waterfall(TestHost.item("admob-banner", 0.005, 5.0));
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxMediation.NAME, activity, config);
        MLADSBanner banner = host.banner(activity, network, refreshInterval);
        banner.createNewAd();
        banner.setVisible(true);
        host.awaitEvent("loaded");
        TestHost.settle();
        return banner;
    }

    private MLADSInterstitial interstitial(MLADSConfig config)
    {
        IMLADSMediationNetwork network = TestHost.start(MLADSPBMaxMediation.NAME, activity, config);
        MLADSInterstitial interstitial = host.interstitial(activity, network);
        return interstitial;
    }

    /**
     * Shows the loaded interstitial and returns its paid event, which tells which ad was shown.
     */
    private String show(MLADSInterstitial interstitial)
    {
        TestHost.await(() -> interstitial.isLoaded);
        // The AdMob waterfall tries the next unit 100 ms after a no-fill
        TestHost.passTime(Duration.ofSeconds(1));
        assertTrue("show() found no ad to show", interstitial.show());
        host.awaitEvent("closed");
        TestHost.settle();
        List<String> paid = paid();
        assertEquals(paid.toString(), 1, paid.size());
        return paid.get(0);
    }

    private List<String> loaded()
    {
        return host.events.stream().filter(e -> e.startsWith("loaded")).collect(Collectors.toList());
    }

    private List<String> paid()
    {
        return host.events.stream().filter(e -> e.startsWith("paid")).collect(Collectors.toList());
    }
}
