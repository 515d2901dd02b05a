/*
 * Runs the MREC format through every network and checks its size, gravity and position inside the
 * activity's container. It then checks, through AdMob, the rules for hiding, for loading in the
 * background and for retries. A hide asks for a new ad only once the ad has been on screen long
 * enough, and that time is measured by the real clock. So the tests mix Thread.sleep with
 * TestHost's time helpers, and they count "loaded" events to see whether a new request was made.
 */
package com.jalvovio.android.mediation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.jalvovio.android.mediation.implementation.type.MLADSMrec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

/**
 * The MREC job through each network, and its rules: a new ad on hide once 2 s have been shown,
 * one request at a time, backoff, the activity's pause and resume. The shown time is measured
 * with the real clock, so these tests sleep.
 */
@RunWith(RobolectricTestRunner.class)
public class MLADSMrecTest
{
    /**
     * Used by the single-network tests; the network loop gives each network its own host.
     */
    private final TestHost host = new TestHost();

    @Before
    public void clearAdServer()
    {
        AdServer.ECPM.clear();
    }

    @Test
    public void mrecThroughEachNetwork() throws InterruptedException
    {
        // Each network's hide is kept for later, so one 2.1 s sleep covers all of them instead of
        // one sleep per network.
        List<Runnable> hides = new ArrayList<>();
        for (String name : TestHost.NETWORKS)
        {
            TestHost networkHost = new TestHost();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IMLADSMediationNetwork network = TestHost.start(name, activity, TestHost.config(4.0));
            // Removed after the start, so the first load finds no entry.
            AdServer.ECPM.remove("mrec-unit");
            MLADSMrec mrec = newMrec(activity, network, networkHost);
            mrec.setVisible(true);

            // The first load fails and is retried 2 s later
            TestHost.awaitDelayedPost();
            AdServer.ECPM.put("mrec-unit", 4.0);
            TestHost.passTime(Duration.ofSeconds(2));
            networkHost.awaitEvent("loaded");
            networkHost.awaitEvent("paid 4000 USD");

            FrameLayout container = TestHost.container(activity);
            TestHost.await(() -> container.getVisibility() == View.VISIBLE);
            View adView = container.getChildAt(0);
            // The expected size is 300 by 250 scaled by the density: at density 1.5, Math.round
            // gives 450 by 375 pixels.
            float density = activity.getResources().getDisplayMetrics().density;
            assertEquals(name, Math.round(300 * density), adView.getLayoutParams().width);
            assertEquals(name, Math.round(250 * density), adView.getLayoutParams().height);
            // Bottom-centre is the starting place. putOnTop moves the ad to top-centre, and
            // setPosition switches to top-left with offsets 40 and 60.
            TestHost.assertPlaced(adView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            mrec.putOnTop();
            TestHost.assertPlaced(adView, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
            mrec.setPosition(40, 60);
            TestHost.assertPlaced(adView, Gravity.TOP | Gravity.LEFT, 40, 60);

            hides.add(() ->
            {
                mrec.setVisible(false);
                // Hiding makes the container GONE at once, and a second "loaded" shows that the
                // hide asked for a new ad.
                assertEquals(name, View.GONE, container.getVisibility());
                TestHost.await(() -> networkHost.count("loaded") == 2);
            });
        }

        // A hide after 2 s on screen asks for the next ad
        Thread.sleep(2100);
        // The hides run in loop order after the sleep, so every mrec has been visible for at least
        // 2100 ms when it is hidden.
        hides.forEach(Runnable::run);
    }

    @Test
    public void hideAsksForANewAdOnlyOnce2sOfTheFreshAdHaveBeenShown() throws InterruptedException
    {
        MLADSMrec mrec = loadedVisibleMrec();

        // The shown time of a fresh ad starts at 0
        Thread.sleep(300);
        // After 300 ms on screen the hide asks for nothing, so "loaded" stays at 1.
        mrec.setVisible(false);
        TestHost.settle();
        assertEquals(1, host.count("loaded"));

        // The times shown add up
        mrec.setVisible(true);
        Thread.sleep(1800);
        // 300 ms plus 1800 ms makes 2100 ms shown in all, past the 2 s mark, so this hide asks for
        // a new ad.
        mrec.setVisible(false);

        // While that request is pending, another hide asks for no other
        mrec.setVisible(true);
        // This show and hide come while that request is pending, so once it settles the count is
        // still 2, not 3.
        mrec.setVisible(false);
        TestHost.await(() -> host.count("loaded") == 2);
        TestHost.settle();
        assertEquals(2, host.count("loaded"));
    }

    @Test
    public void adLoadedInTheBackgroundIsShownOnResume()
    {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        MLADSMrec mrec = host.mrec(activity, network);
        // Pausing before the load means the ad arrives while the activity is in the background.
        controller.pause();
        mrec.createNewAd();
        mrec.setVisible(true);
        host.awaitEvent("loaded");
        TestHost.settle();
        // The ad has loaded, but the container stays hidden while the activity is paused.
        assertEquals(View.GONE, TestHost.container(activity).getVisibility());

        controller.resume();
        TestHost.settle();
        assertEquals(View.VISIBLE, TestHost.container(activity).getVisibility());
        // A single child after resume means the ad view was not added a second time.
        assertEquals(1, TestHost.container(activity).getChildCount());
    }

    @Test
    public void failedLoadsRetryAfter2To64Seconds()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        AdServer.ECPM.remove("mrec-unit");
        MLADSMrec mrec = newMrec(activity, network, host);

        // The backoff check itself belongs to TestHost.assertBackoff, which gets this host and the
        // mrec's createNewAd.
        TestHost.assertBackoff("mrec-unit", host, mrec::createNewAd);
    }

    /**
     * Returns an AdMob mrec that has loaded once and whose container is visible, with the shared
     * host recording its events.
     */
    private MLADSMrec loadedVisibleMrec()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IMLADSMediationNetwork network = TestHost.start(MLADSAdmobMediation.NAME, activity, TestHost.config(4.0));
        MLADSMrec mrec = newMrec(activity, network, host);
        mrec.setVisible(true);
        host.awaitEvent("loaded");
        TestHost.await(() -> TestHost.container(activity).getVisibility() == View.VISIBLE);
        return mrec;
    }

    /**
     * The mrec is built through the given host, so its events land in that host's list; then the
     * first ad is asked for.
     */
    private static MLADSMrec newMrec(Activity activity, IMLADSMediationNetwork network, TestHost host)
    {
        MLADSMrec mrec = host.mrec(activity, network);
        mrec.createNewAd();
        return mrec;
    }
}
