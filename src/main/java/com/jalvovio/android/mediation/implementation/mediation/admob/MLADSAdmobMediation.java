package com.jalvovio.android.mediation.implementation.mediation.admob;

import android.app.Activity;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.privacy.model.CCPA;
import com.facebook.ads.AdSettings;
import com.jalvovio.android.AdmobUtils;
import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobBanner;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobMrec;
import com.jalvovio.android.mediation.implementation.mediation.admob.type.MLADSAdmobRewarded;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.ump.UserMessagingPlatform;
import com.mbridge.msdk.out.MBridgeSDKFactory;
import com.unity3d.ads.metadata.MetaData;
import com.unity3d.player.UnityPlayer;
import com.vungle.ads.VunglePrivacySettings;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Admob mediation adapter. The ad getters return null until initialize has finished, and stay null
 * for any format whose ad unit ID is empty.
 */
public class MLADSAdmobMediation implements IMLADSMediationNetwork
{
	public static final String  NAME  = "Admob";
	private final       String  logTag = this.getClass().getSimpleName();

	/**
	 * Instances of the respectively implemented ad types
	 */
	private MLADSAdmobBanner        banner;
	private MLADSAdmobMrec          mrec;
	private MLADSAdmobInterstitial  interstitial;
	private MLADSAdmobRewarded      rewarded;
	private String                  adapterStatus;

	// Registers this class for mediation
	public static void Register()
	{
		// NAME is the key this class is registered under, and GetMediationName returns the same
		// value.
		MLADSMediation.INSTANCE.registerMediationImplementation(MLADSAdmobMediation.class, NAME);
	}

	@Override
	public String GetMediationName()
	{
		return NAME;
	}

	// Return the Network's current adapter status
	@Override
	public String getAdapterStatus()
	{
		return adapterStatus;
	}

	@Override
	public String getNetworkSDKVersion()
	{
		try
		{
			return MobileAds.getVersion().toString();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Callers get the literal "error" instead of an exception when the version lookup throws.
		return "error";
	}

	@Override
	public IMLADSAdView getBanner()
	{
		// returns the instance that has been created by calling "createAdUnits" below
		return banner;
	}

	@Override
	public IMLADSAdView getMrec()
	{
		// returns the instance that has been created by calling "createAdUnits" below
		return mrec;
	}

	@Override
	public IMLADSAdFullscreen getInterstitial()
	{
		// returns the instance that has been created by calling "createAdUnits" below
		return interstitial;
	}

	@Override
	public IMLADSAdFullscreen getRewarded()
	{
		// returns the instance that has been created by calling "createAdUnits" below
		return rewarded;
	}

	@Override
	public void initialize(Activity activity, MLADSConfig config, Consumer<Void> successCB, Consumer<String> errorCB)
	{
		// Initialization runs off the calling thread. successCB is invoked from the MobileAds
		// completion callback, not from this method.
		new Thread(() ->
		{
			MobileAds.initialize(activity, initializationStatus ->
			{
				updateAdapterStatus(initializationStatus);

				// Adapter status, Amazon setup and ad unit creation all happen before successCB,
				// so code reacting to success can read getAdapterStatus and the ad getters.
				initializeAmazon(activity, config);

				// create the ad unit instances
				createAdUnits(activity, config);

				successCB.accept(null);
			});
		}).start();
	}

	@Override
	public void updateConsentStatus(Activity activity, boolean isChildDirected, boolean hasConsent)
	{
		// Limited Data Use is set only when the user is neither child-directed nor consenting. Any
		// other combination clears the options with an empty array.
		if (!isChildDirected && !hasConsent)
		{
			AdSettings.setDataProcessingOptions(new String[]{"LDU"}, 0, 0);
		}
		else
		{
			AdSettings.setDataProcessingOptions(new String[]{});
		}

		// CCPA forwarding runs only when the UMP consent status equals 1. That status is read from
		// UnityPlayer.currentActivity, not from the passed activity.
		if (UserMessagingPlatform.getConsentInformation(UnityPlayer.currentActivity).getConsentStatus() == 1)
		{
			updateCcpaConsent(activity, isChildDirected, hasConsent);
		}
	}

	@Override
	public void enableTestMode(Activity activity, boolean turnOn)
	{
		if (turnOn)
		{
			try
			{
				String deviceId = AdmobUtils.getTestDeviceId();
				SetTestDeviceIds(deviceId);
			}
			catch (Exception ex)
			{
				// If the test device ID can't be obtained, only a log line is written and the
				// request configuration is left unchanged.
				Log.e("MLADSAdmobMediation", "Can't enable test device id: " + ex.getMessage());
			}
		}
		else
		{
			SetTestDeviceIds(null);
		}
	}

	@Override
	public void setAudioMuted(Activity activity, boolean muted)
	{
		// admob SDK only allows to set the mute state universally for the whole app
		MobileAds.setAppMuted(muted);
	}

	@Override
	public void openDebugInspector(final Activity activity, final Consumer<String> errorCallback)
	{
		// The ad inspector is opened on the UI thread. errorCallback fires only on failure, and on
		// a new thread.
		activity.runOnUiThread(() -> MobileAds.openAdInspector(activity, adInspectorError ->
		{
			if (adInspectorError != null)
			{
				new Thread(() -> errorCallback.accept(adInspectorError.toString())).start();
			}
		}));
	}

	// Updates the internally stored adapter status based on the initialization status object
	private void updateAdapterStatus(InitializationStatus initializationStatus)
	{
		StringBuilder statusValueStr = new StringBuilder();
		int           index          = 0;

		for (Map.Entry<String, AdapterStatus> entry : initializationStatus.getAdapterStatusMap().entrySet())
		{
			// Entries are numbered from 1 in map iteration order, e.g. "#1: name", then an
			// optional "  Description: ..." line when non-empty, then "  Latency: 12" and a line
			// break.
			statusValueStr.append('#').append(++index).append(": ").append(entry.getKey());

			if (!entry.getValue().getDescription().isEmpty())
			{
				statusValueStr.append(System.lineSeparator()).append("  Description: ").append(entry.getValue().getDescription());
			}

			statusValueStr.append(System.lineSeparator()).append("  Latency: ").append(entry.getValue().getLatency()).append(System.lineSeparator());
		}

		adapterStatus = statusValueStr.toString();
	}

	/**
	 * Initializes Amazon SDK for unified bidding
	 *
	 */
	private void initializeAmazon(Activity activity, MLADSConfig config)
	{
		// Amazon is set up only with a non-empty app ID. The ad units still receive their Amazon
		// slot values either way.
		if (config.amazonAppId != null && !config.amazonAppId.isEmpty())
		{
			AdRegistration.getInstance(config.amazonAppId, activity);
			AdRegistration.setMRAIDSupportedVersions(new String[] { "1.0", "2.0", "3.0" });
			AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
		}
	}

	/**
	 * Create ad unit instances for all ad formats
	 * but only if the ad unit ID has been set
	 */
	private void createAdUnits(Activity activity, MLADSConfig config)
	{
		// A format with a null or empty ad unit ID is skipped, leaving its field as it was (null
		// on first run).
		if (config.bannerAdUnit != null && !config.bannerAdUnit.isEmpty())
		{
			banner = new MLADSAdmobBanner(config.bannerAdUnit, config.amazonBannerSlot);
		}

		if (config.mrecAdUnit != null && !config.mrecAdUnit.isEmpty())
		{
			mrec = new MLADSAdmobMrec(config.mrecAdUnit, config.amazonMrecSlot);
		}

		if (config.interstitialAdUnit != null && !config.interstitialAdUnit.isEmpty())
		{
			interstitial = new MLADSAdmobInterstitial(config.interstitialAdUnit, config.amazonInterstitialSlot);
		}

		if (config.rewardedAdUnit != null && !config.rewardedAdUnit.isEmpty())
		{
			rewarded = new MLADSAdmobRewarded(config.rewardedAdUnit, config.amazonRewardedSlot);
		}
	}

	/**
	 * A fresh builder is used each time, so passing null sets a configuration with no test device
	 * IDs.
	 */
	private static void SetTestDeviceIds(String deviceIds)
	{
		RequestConfiguration.Builder builder = new RequestConfiguration.Builder();

		if (deviceIds != null)
		{
			builder.setTestDeviceIds(Collections.singletonList(deviceIds));
		}

		MobileAds.setRequestConfiguration(builder.build());
	}

	/**
	 * Forwards the CCPA consent to all networks that have a CCPA consent API
	 *
	 */
	private static void updateCcpaConsent(Activity activity, boolean isChildDirected, boolean hasConsent)
	{
		// usPrivacyString goes only to InneractiveAdManager. The other networks take the boolean
		// consent flag directly.
		String usPrivacyString = getIabConsentString(isChildDirected, hasConsent);
		AppLovinPrivacySettings.setDoNotSell(!hasConsent, activity);
		Chartboost.addDataUseConsent(activity, new CCPA(hasConsent ? CCPA.CCPA_CONSENT.OPT_IN_SALE : CCPA.CCPA_CONSENT.OPT_OUT_SALE));
		InneractiveAdManager.setUSPrivacyString(usPrivacyString);
		MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(!hasConsent);
		MetaData metaData = new MetaData(activity);
		metaData.set("privacy.consent", hasConsent);
		metaData.commit();
		VunglePrivacySettings.setCCPAStatus(hasConsent);
	}

	// Builds the IAB US privacy string for the given consent state
	public static String getIabConsentString(boolean isChildDirected, boolean hasConsent)
	{
		// Child-directed always yields "1---" whatever the consent. Otherwise consent gives "1YNN"
		// (not opted out of sale) and no consent gives "1YYN" (opted out).
		return isChildDirected ? "1---" : hasConsent ? "1YNN" : "1YYN";
	}
}
