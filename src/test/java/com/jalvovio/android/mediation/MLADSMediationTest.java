/*
 * Starts each network name in TestHost.NETWORKS and checks what the started network reports: its
 * name, its banner and rewarded classes, its SDK version and its adapter status text. It also
 * checks which formats are left out when an ad unit is empty or null. The static AdRegistration
 * fields left by the Amazon setup are checked too. Further tests confirm that MAX-based ads built
 * without an ad unit do not throw on load, and that initialize reports an unknown name through its
 * error callback.
 */
package com.jalvovio.android.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobBanner;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobRewarded;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxBanner;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxMrec;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxRewarded;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxBanner;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxRewarded;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.interstitial.MLADSPBMaxInterstitialMax;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.rewarded.MLADSPBMaxRewardedMax;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.MLADSMaxFloorBanner;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.MLADSMaxFloorMrec;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.MLADSMaxFloorRewarded;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

/**
 * Starting a mediation network by name, as the host does.
 */
@RunWith(RobolectricTestRunner.class)
public class MLADSMediationTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        // AdRegistration.appId is static, so it is reset here; otherwise an app id set in one test
        // would fail the null check in another.
        AdServer.ECPM.clear();
        AdRegistration.appId = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void eachNetworkStartsByNameWithItsOwnAdTypes()
    {
        // Row i and entry i of versions belong to TestHost.NETWORKS[i], so both lists must follow
        // that array's order. With four entries, a longer array would make get(i) throw.
        List<List<Class<?>>> adTypes = Arrays.asList(
                Arrays.asList(MLADSAdmobBanner.class, MLADSAdmobRewarded.class),
                Arrays.asList(MLADSMaxBanner.class, MLADSMaxRewarded.class),
                Arrays.asList(MLADSPBMaxBanner.class, MLADSPBMaxRewarded.class),
                Arrays.asList(MLADSMaxFloorBanner.class, MLADSMaxFloorRewarded.class));
        List<String> versions = Arrays.asList("24.0.0", "13.0.0", "13.0.0", "13.0.0");

        for (int i = 0; i < TestHost.NETWORKS.length; i++)
        {
            MLADSConfig config = TestHost.config(1.0);
            // Every start gets an Amazon app id, which the assertions after the loop read back
            // from AdRegistration.
            config.amazonAppId = "amazon-app";

            IMLADSMediationNetwork network = TestHost.start(TestHost.NETWORKS[i], activity, config);

            assertEquals(TestHost.NETWORKS[i], network.GetMediationName());
            assertEquals(adTypes.get(i).get(0), network.getBanner().getClass());
            assertEquals(adTypes.get(i).get(1), network.getRewarded().getClass());
            assertEquals(versions.get(i), network.getNetworkSDKVersion());
            // System.lineSeparator keeps the expected text matching on any platform. Only the
            // start is compared, so the latency value after "Latency: " may be anything.
            assertTrue(network.getAdapterStatus(), network.getAdapterStatus().startsWith("#1: com.google.ads.mediation.admob.AdMobAdapter" + System.lineSeparator() + "  Description: Ready" + System.lineSeparator() + "  Latency: "));
        }

        // Checked once after all four starts, so these assertions only see the last values written
        // to the static fields.
        assertEquals("amazon-app", AdRegistration.appId);
        assertEquals(MRAIDPolicy.CUSTOM, AdRegistration.mraidPolicy);
        assertEquals(Arrays.asList("1.0", "2.0", "3.0"), Arrays.asList(AdRegistration.mraidSupportedVersions));
    }

    @Test
    public void formatsWithoutAnAdUnitAndAmazonWithoutAnAppIdAreLeftOut()
    {
        for (String name : TestHost.NETWORKS)
        {
            MLADSConfig config = TestHost.config(1.0);
            // An empty string and null both count as no ad unit: mrec and interstitial are then
            // null, while banner and rewarded remain.
            config.mrecAdUnit = "";
            config.interstitialAdUnit = null;

            IMLADSMediationNetwork network = TestHost.start(name, activity, config);

            assertNull(name, network.getMrec());
            assertNull(name, network.getInterstitial());
            assertTrue(name, network.getBanner() != null && network.getRewarded() != null);
        }

        // No app id was set on these configs and setUp cleared it, so it must still be null.
        assertNull(AdRegistration.appId);
    }

    @Test
    public void maxAdsMadeWithoutAnAdUnitLoadNothing()
    {
        // The networks leave such a format out, but each of these ads is public. Without an ad
        // or a view to load, none may throw.
        new MLADSMaxInterstitial(null, null).load(activity);
        // Both "" and null serve as the ad unit, with null as the second argument, so each
        // format's constructor is covered on its own.
        new MLADSMaxRewarded("", null).load(activity);
        new MLADSPBMaxInterstitialMax(null, null).load(activity);
        new MLADSPBMaxRewardedMax("", null).load(activity);
        for (IMLADSAdView adView : Arrays.asList(new MLADSMaxBanner("", null), new MLADSMaxMrec(null, null), new MLADSMaxFloorBanner("", null), new MLADSMaxFloorMrec(null, null)))
        {
            // createNew comes before load, as for any view, so load runs on whatever createNew
            // left behind.
            adView.createNew(activity);
            adView.load();
        }
    }

    @Test
    public void anUnknownNameIsReported()
    {
        // This test calls MLADSMediation.INSTANCE itself rather than TestHost.start, so
        // TestHost.registerAll is called first.
        TestHost.registerAll();
        AtomicReference<String> error = new AtomicReference<>();
        // The success callback writes "started" into the same reference. A wrong start would then
        // end the wait below but fail the contains check, because "started" lacks "Unknown".
        MLADSMediation.INSTANCE.initialize("Unknown", activity, new MLADSConfig(), started -> error.set("started"), error::set);

        TestHost.await(() -> error.get() != null);
        assertTrue(error.get(), error.get().contains("Unknown"));
    }
}
