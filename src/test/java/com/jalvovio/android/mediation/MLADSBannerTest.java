/*
 * Robolectric tests that run MLADSBanner and MLADSMrec on real activities, plus MLADSTimer and
 * MLADSViewPositionHelper on their own. AdServer.ECPM sets the price per ad unit, and the tests
 * expect a unit with no price to fail its loads. TestHost records the host callbacks as event
 * strings and moves the looper clock, so refresh, retry and timeout delays are checked to the
 * tenth of a second.
 */
package com.jalvovio.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.jalvovio.android.mediation.implementation.type.MLADSBanner;
import com.jalvovio.android.mediation.implementation.type.MLADSMrec;
import com.jalvovio.android.mediation.implementation.util.MLADSTimer;
import com.jalvovio.android.mediation.implementation.util.MLADSViewPositionHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import adserver.AdServer;

/**
 * The banner job through each network, and the rules it rests on: refresh timer, backoff,
 * lifecycle, view placement.
 */
@RunWith(RobolectricTestRunner.class)
public class MLADSBannerTest
{
    /**
     * Collects the events of the banners built through it, which count and awaitEvent read.
     */
    private final TestHost host = new TestHost();

    @Before
    public void clearAdServer()
    {
        // Each test starts with no prices, so a unit priced by an earlier test can't make a load
        // fill.
        AdServer.ECPM.clear();
    }

    @Test
    public void bannerThroughEachNetwork()
    {
        for (String name : TestHost.NETWORKS)
        {
            // A fresh host per network keeps one network's event counts from adding to the next
            // one's.
            TestHost networkHost = new TestHost();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMLADSMediationNetwork network = TestHost.start(name, activity, TestHost.config(4.0));
            // With no price the first load fails, so the 2 s retry is exercised before any ad
            // arrives.
            AdServer.ECPM.remove("banner-unit");
            MLADSBanner banner = newBanner(activity, network, networkHost);
            banner.setVisible(true);

            // The first load fails and is retried 2 s later
            TestHost.awaitDelayedPost();
            // The price is set before the clock moves, so the retried load fills.
            AdServer.ECPM.put("banner-unit", 4.0);
            TestHost.passTime(Duration.ofSeconds(2));
            networkHost.awaitEvent("loaded");
            // A price of 4.0 per thousand impressions is 0.004 USD per impression, which is 4000
            // micros.
            networkHost.awaitEvent("paid 4000 USD");

            FrameLayout container = TestHost.container(activity);
            TestHost.await(() -> container.getVisibility() == View.VISIBLE);
            View adView = container.getChildAt(0);
            // The banner is 50 dp high in pixels, for example 100 px at a density of 2.0.
            assertEquals(name, Math.round(50 * activity.getResources().getDisplayMetrics().density), adView.getLayoutParams().height);
            // The position helper starts at the bottom, centered, with no margins.
            TestHost.assertPlaced(adView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            banner.putOnTop();
            TestHost.assertPlaced(adView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            banner.setPosition(40, 60);
            // setPosition switches to top-left gravity, so the margins put the view's corner at 40
            // and 60 px.
            TestHost.assertPlaced(adView, Gravity.TOP | Gravity.LEFT, 40, 60);

            banner.setVisible(false);
            // Hiding is done on the whole container.
            assertEquals(name, View.GONE, container.getVisibility());
            banner.setVisible(true);
            assertEquals(name, View.VISIBLE, container.getVisibility());

            // The refresh timer loads a new ad after 30 s on screen
            TestHost.passTime(Duration.ofSeconds(30));
            // After 30 s on screen the refresh timer fires and a second ad loads.
            TestHost.await(() -> networkHost.count("loaded") == 2);

            // Content expanded from a MAX banner and collapsed again
            if (network.getBanner() instanceof MaxAdViewAdListener)
            {
                ((MaxAdViewAdListener) network.getBanner()).onAdExpanded(null);
                ((MaxAdViewAdListener) network.getBanner()).onAdCollapsed(null);
                // A MAX banner's expand and collapse are expected to reach the host as present and
                // dismiss.
                networkHost.awaitEvent("present");
                networkHost.awaitEvent("dismiss");
            }

            // Stops the refresh, so the next network's retry is the only task due later
            banner.destroy();
        }
    }

    @Test
    public void refreshTimerWaitsWhileHidden()
    {
        // Refresh interval 30 s: 20 s shown, then 60 s hidden that don't count, leaving 10 s once
        // shown again.
        MLADSBanner banner = loadedVisibleBanner(Robolectric.buildActivity(Activity.class).setup());

        TestHost.passTime(Duration.ofSeconds(20));
        banner.setVisible(false);
        TestHost.passTime(Duration.ofSeconds(60));
        banner.setVisible(true);
        // At 9.9 s no refresh yet; the last 0.1 s completes the 30 s on screen.
        TestHost.passTime(Duration.ofMillis(9900));
        assertEquals(1, host.count("loaded"));

        TestHost.passTime(Duration.ofMillis(100));
        TestHost.await(() -> host.count("loaded") == 2);
    }

    /**
     * The activity's pause and resume must stop and continue the refresh just as hiding and
     * showing do, and its destroy must drop a pending retry.
     */
    @Test
    public void followsPauseResumeAndDestroy()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        MLADSBanner banner = loadedVisibleBanner(controller);

        controller.pause();
        // The 60 s while paused don't count toward the 30 s refresh.
        TestHost.passTime(Duration.ofSeconds(60));
        assertEquals(1, host.count("loaded"));
        controller.resume();
        TestHost.passTime(Duration.ofSeconds(30));
        TestHost.await(() -> host.count("loaded") == 2);

        // Shown again while in the background: the refresh waits for the resume
        banner.setVisible(false);
        controller.pause();
        // Made visible while paused: the timer must wait for the resume.
        banner.setVisible(true);
        TestHost.passTime(Duration.ofSeconds(60));
        assertEquals(2, host.count("loaded"));
        controller.resume();
        TestHost.passTime(Duration.ofSeconds(30));
        TestHost.await(() -> host.count("loaded") == 3);

        // The next refresh fails, and the destroy drops its retry
        AdServer.ECPM.remove("banner-unit");
        // Without a price, the refresh at 30 s fails and posts a retry.
        TestHost.passTime(Duration.ofSeconds(30));
        TestHost.awaitDelayedPost();
        // Destroying the activity must cancel that retry: even with the price back and 120 s
        // passing, the count stays at 3.
        controller.pause().stop().destroy();
        AdServer.ECPM.put("banner-unit", 4.0);
        TestHost.passTime(Duration.ofSeconds(120));
        assertEquals(3, host.count("loaded"));
    }

    /**
     * Each wrapper must be registered once as an activity lifecycle callback, even after a further
     * create call, and the destroy must unregister both.
     */
    @Test
    public void bannerAndMrecHearTheActivityOnceUntilItIsDestroyed()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        MLADSBanner banner = host.banner(activity, network, 30);
        // A further create call on the banner that host.banner already made must not register it a
        // second time.
        banner.createNetworkBanner(network.getBanner(), 30);
        MLADSMrec mrec = host.mrec(activity, network);
        mrec.createNetworkMrec(network.getMrec());
        // Read from the Application's private list, since Android offers no public getter for
        // registered lifecycle callbacks.
        List<?> callbacks = ReflectionHelpers.getField(activity.getApplication(), "mActivityLifecycleCallbacks");
        assertEquals(1, Collections.frequency(callbacks, banner));
        assertEquals(1, Collections.frequency(callbacks, mrec));

        controller.pause().stop().destroy();

        assertFalse(callbacks.contains(banner));
        assertFalse(callbacks.contains(mrec));
    }

    @Test
    public void failedLoadsRetryAfter2To64Seconds()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        AdServer.ECPM.remove("banner-unit");
        MLADSBanner banner = newBanner(activity, network, host);

        // A unit that never fills: assertBackoff drives createNewAd and checks the retry delays,
        // from 2 s up to 64 s, as the test name gives.
        TestHost.assertBackoff("banner-unit", host, banner::createNewAd);
    }

    @Test
    public void timerPauseKeepsTheTimeLeftAndTimeOutRunsOnce()
    {
        AtomicInteger runs = new AtomicInteger();
        // 10 s interval, and the callback counts its runs.
        MLADSTimer timer = new MLADSTimer(10, runs::incrementAndGet);

        // A resume while running changes nothing: 4 s are left at the pause
        timer.resume();
        TestHost.passTime(Duration.ofSeconds(4));
        // The second resume changes nothing, so the pause after 2 s more leaves 10 − 6 = 4 s.
        timer.resume();
        TestHost.passTime(Duration.ofSeconds(2));
        timer.pause();
        TestHost.passTime(Duration.ofSeconds(100));
        timer.resume();
        // The 100 s paused don't count; after resuming, the run comes at 3.9 + 0.1 = 4 s.
        TestHost.passTime(Duration.ofMillis(3900));
        assertEquals(0, runs.get());
        TestHost.passTime(Duration.ofMillis(100));
        assertEquals(1, runs.get());

        // It stays stopped, and the next resume counts the full interval
        TestHost.passTime(Duration.ofSeconds(100));
        // runOut called stop, so the timer stays idle with the full 10 s set again.
        assertEquals(1, runs.get());
        timer.resume();
        // The next resume counts the full 10 s, not the leftover.
        TestHost.passTime(Duration.ofMillis(9900));
        assertEquals(1, runs.get());
        TestHost.passTime(Duration.ofMillis(100));
        assertEquals(2, runs.get());
    }

    /**
     * stop after 6 s discards the elapsed time, so the next resume waits the full 10 s, not the 4
     * s left.
     */
    @Test
    public void timerStopSetsTheFullIntervalAgain()
    {
        AtomicInteger runs = new AtomicInteger();
        MLADSTimer timer = new MLADSTimer(10, runs::incrementAndGet);

        timer.resume();
        TestHost.passTime(Duration.ofSeconds(6));
        timer.stop();
        TestHost.passTime(Duration.ofSeconds(100));
        timer.resume();
        TestHost.passTime(Duration.ofMillis(9900));
        assertEquals(0, runs.get());
        TestHost.passTime(Duration.ofMillis(100));
        assertEquals(1, runs.get());
    }

    @Test
    public void showAdViewMovesTheViewOutOfAnEarlierParent()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MLADSViewPositionHelper helper = new MLADSViewPositionHelper(activity, 50);
        FrameLayout container = TestHost.container(activity);
        // The helper adds its container hidden.
        assertEquals(View.GONE, container.getVisibility());

        FrameLayout earlierParent = new FrameLayout(activity);
        View first = new View(activity);
        earlierParent.addView(first);
        // Made GONE first, to check that showAdView makes it visible.
        first.setVisibility(View.GONE);
        helper.showAdView(first);
        assertSame(container, first.getParent());
        assertEquals(0, earlierParent.getChildCount());
        assertEquals(View.VISIBLE, first.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());

        // A new view takes the place of the one shown
        View second = new View(activity);
        helper.showAdView(second);
        assertEquals(1, container.getChildCount());
        assertSame(container, second.getParent());
        // removeAllViews detached the first view when the second one came in.
        assertNull(first.getParent());

        helper.hideAdView();
        assertEquals(View.GONE, container.getVisibility());
        // The view is already in the container, so it is not added again and the child count stays
        // 1.
        helper.showAdView(second);
        assertEquals(1, container.getChildCount());
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    /**
     * Starts AdMob, loads a 4.0 banner and shows it, then lets queued work settle so that later
     * timing counts from here.
     */
    private MLADSBanner loadedVisibleBanner(ActivityController<Activity> controller)
    {
        Activity activity = controller.get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        MLADSBanner banner = newBanner(activity, network, host);
        banner.setVisible(true);
        host.awaitEvent("loaded");
        TestHost.settle();
        return banner;
    }

    /**
     * The 30 passed to host.banner matches the 30 s refresh the tests expect; createNewAd starts
     * the first load.
     */
    private static MLADSBanner newBanner(Activity activity, IMLADSMediationNetwork network, TestHost host)
    {
        MLADSBanner banner = host.banner(activity, network, 30);
        banner.createNewAd();
        return banner;
    }
}
