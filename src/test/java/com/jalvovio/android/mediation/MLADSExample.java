/*
 * Drives one mediation network through all four ad formats in turn on a Robolectric activity, then
 * prints the SDK version and every recorded event. The network is picked by the "mediation" system
 * property. Each format starts only after the previous one reaches the state the run waits for.
 * Marker lines added to the host's event list separate the formats in the printed output.
 */
package com.jalvovio.android.mediation;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.type.MLADSBanner;
import com.jalvovio.android.mediation.implementation.type.MLADSInterstitial;
import com.jalvovio.android.mediation.implementation.type.MLADSMrec;
import com.jalvovio.android.mediation.implementation.type.MLADSRewarded;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The example: it does the Unity host's part, prints what the ads report and is left out of the
 * default test run. Run it with
 * mvn -B test -Dtest=MLADSExample -Dmediation=Admob   (or Max, PBMax, PBMaxFloor)
 */
@RunWith(RobolectricTestRunner.class)
public class MLADSExample
{
    @Test
    public void run()
    {
        String name = System.getProperty("mediation", "Admob");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The ad server's table: each ad unit pays 4 USD per thousand impressions
        MLADSConfig config = TestHost.config(4.0);
        // Every format below is built from this one started network and the config it was given.
        IMLADSMediationNetwork network = TestHost.start(name, activity, config);
        System.out.println(name + " started, SDK version " + network.getNetworkSDKVersion());

        TestHost host = new TestHost();
        // events is the host's own list, not a copy, so the markers added here fall between the
        // events the host records for each ad.
        List<String> events = host.events;
        events.add("banner:");
        MLADSBanner banner = host.banner(activity, network, 30);
        banner.createNewAd();
        banner.setVisible(true);
        host.awaitEvent("paid");

        events.add("mrec:");
        MLADSMrec mrec = host.mrec(activity, network);
        mrec.createNewAd();
        TestHost.await(() -> mrec.isLoaded);

        events.add("interstitial:");
        MLADSInterstitial interstitial = host.interstitial(activity, network);
        interstitial.createNewAd();
        TestHost.await(() -> interstitial.isLoaded);
        // The boolean returned by show is printed next to the events it causes.
        events.add("show: " + interstitial.show());
        host.awaitEvent("closed");

        events.add("rewarded:");
        MLADSRewarded rewarded = host.rewarded(activity, network);
        rewarded.createNewAd();
        TestHost.await(() -> rewarded.isLoaded);
        events.add("show: " + rewarded.show());
        // The interstitial's close already left one entry starting with "closed", so a count of
        // two means the rewarded ad has closed as well.
        TestHost.await(() -> host.events.stream().filter(e -> e.startsWith("closed")).count() == 2);
        TestHost.settle();

        events.forEach(System.out::println);
    }
}
