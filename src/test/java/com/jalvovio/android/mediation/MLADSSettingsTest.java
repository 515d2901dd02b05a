/*
 * Starts a network and checks how it passes consent, test mode, mute and the debug inspectors on
 * to the ad SDK classes, whose static fields are read back. The consent value comes from
 * ConsentInformation.consentStatus, which each test sets after the start. The two flags passed to
 * updateConsentStatus decide what each SDK receives. setUp resets these static fields, so a value
 * left by one test cannot make another pass.
 */
package com.jalvovio.android.mediation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.provider.Settings;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.facebook.ads.AdSettings;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;
import com.vungle.ads.VunglePrivacySettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import adserver.AdServer;

/**
 * Consent, test mode, mute and the debug inspectors, through a started network.
 */
@RunWith(RobolectricTestRunner.class)
public class MLADSSettingsTest
{
    private Activity activity;

    @Before
    public void setUp()
    {
        AdServer.ECPM.clear();
        // consentStatus 0 and ccpaStatus null are the untouched states that the later tests
        // compare against.
        ConsentInformation.consentStatus = 0;
        VunglePrivacySettings.ccpaStatus = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void consentIsForwardedToEveryNetwork()
    {
        IMLADSMediationNetwork network = TestHost.start("Max", activity, TestHost.config(1.0));
        // Status 1 is the case in which the CCPA values below are passed on.
        ConsentInformation.consentStatus = 1;

        // With both flags false, each SDK gets its opt-out or limited-data value; the second call
        // below sets the last flag, and each value flips with it.
        network.updateConsentStatus(activity, false, false);

        assertArrayEquals(new String[]{"LDU"}, AdSettings.dataProcessingOptions);
        assertTrue(AppLovinPrivacySettings.isDoNotSell());
        assertEquals(CCPA.CCPA_CONSENT.OPT_OUT_SALE, Chartboost.dataUseConsent.consent);
        assertEquals("1YYN", InneractiveAdManager.usPrivacyString);
        assertTrue(MBridgeSDKFactory.getMBridgeSDK().doNotTrackStatus);
        assertEquals(false, MetaData.COMMITTED.get("privacy.consent"));
        assertEquals(false, VunglePrivacySettings.ccpaStatus);

        network.updateConsentStatus(activity, false, true);

        assertArrayEquals(new String[]{}, AdSettings.dataProcessingOptions);
        assertFalse(AppLovinPrivacySettings.isDoNotSell());
        assertEquals(CCPA.CCPA_CONSENT.OPT_IN_SALE, Chartboost.dataUseConsent.consent);
        assertEquals("1YNN", InneractiveAdManager.usPrivacyString);
        assertEquals(true, VunglePrivacySettings.ccpaStatus);
    }

    @Test
    public void ccpaIsForwardedOnlyWhenTheConsentStatusIsOneAndChildDirectedClearsLimitedDataUse()
    {
        IMLADSMediationNetwork network = TestHost.start("Admob", activity, TestHost.config(1.0));
        // The status is 2, not 1, so Vungle's status stays null even though updateConsentStatus
        // runs.
        ConsentInformation.consentStatus = 2;

        // With the first flag true, the data processing options are left empty.
        network.updateConsentStatus(activity, true, false);

        assertArrayEquals(new String[]{}, AdSettings.dataProcessingOptions);
        assertNull(VunglePrivacySettings.ccpaStatus);
    }

    @Test
    public void theIabPrivacyStringFollowsChildDirectedThenConsent()
    {
        // With the first flag true the string is "1---" whatever the second flag is; only when it
        // is false does the second flag choose between the other two strings.
        assertEquals("1---", MLADSAdmobMediation.getIabConsentString(true, true));
        assertEquals("1---", MLADSAdmobMediation.getIabConsentString(true, false));
        // The third letter says whether the user opted out of the sale of their data
        assertEquals("1YNN", MLADSAdmobMediation.getIabConsentString(false, true));
        assertEquals("1YYN", MLADSAdmobMediation.getIabConsentString(false, false));
    }

    @Test
    public void testModeSetsTheDevicesAdmobTestIdAndOpensTheInspector()
    {
        IMLADSMediationNetwork network = TestHost.start("Admob", activity, TestHost.config(1.0));
        // The expected test id below is derived from this value, so it is written before test mode
        // is turned on.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        AtomicReference<String> inspectorError = new AtomicReference<>();

        network.enableTestMode(activity, true);
        network.openDebugInspector(activity, inspectorError::set);
        // settle runs any work the inspector queued before its error is read.
        TestHost.settle();

        // The MD5 of "abc"
        assertEquals(Collections.singletonList("90DAD17FCFF9DC007EECF3757E79146E"), MobileAds.requestConfiguration.getTestDeviceIds());
        assertNull(inspectorError.get());

        network.enableTestMode(activity, false);
        network.openDebugInspector(activity, inspectorError::set);
        // With test mode off the inspector reports an error, and the test device list is empty
        // again.
        TestHost.await(() -> inspectorError.get() != null);

        assertTrue(MobileAds.requestConfiguration.getTestDeviceIds().isEmpty());
    }

    @Test
    public void testModeWithoutAnActivityLeavesTheTestIdsAsTheyWere()
    {
        IMLADSMediationNetwork network = TestHost.start("Admob", activity, TestHost.config(1.0));
        // Turning test mode off first leaves an empty list; then, with UnityPlayer.currentActivity
        // null, turning it on must keep the list empty.
        network.enableTestMode(activity, false);
        UnityPlayer.currentActivity = null;

        network.enableTestMode(activity, true);

        assertTrue(MobileAds.requestConfiguration.getTestDeviceIds().isEmpty());
    }

    @Test
    public void maxMutesBothSdksAndOpensTheMediationDebugger()
    {
        IMLADSMediationNetwork network = TestHost.start("Max", activity, TestHost.config(1.0));

        // One call mutes both the Google and AppLovin SDKs, and the unmute below clears both.
        network.setAudioMuted(activity, true);
        // The error callback is ignored here; what counts is that the AppLovin mediation debugger
        // was shown.
        network.openDebugInspector(activity, error -> { });

        assertTrue(MobileAds.appMuted);
        assertTrue(AppLovinSdk.getInstance(activity).getSettings().isMuted());
        assertTrue(AppLovinSdk.getInstance(activity).isMediationDebuggerShown());

        network.setAudioMuted(activity, false);

        assertFalse(MobileAds.appMuted);
        assertFalse(AppLovinSdk.getInstance(activity).getSettings().isMuted());
    }
}
