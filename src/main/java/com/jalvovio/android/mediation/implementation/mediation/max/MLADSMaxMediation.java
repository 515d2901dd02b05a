package com.jalvovio.android.mediation.implementation.mediation.max;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.mediation.admob.MLADSAdmobMediation;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxBanner;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxMrec;
import com.jalvovio.android.mediation.implementation.mediation.max.type.MLADSMaxRewarded;

import java.util.function.Consumer;

/**
 * AppLovin MAX mediation adapter. It starts AdMob as its parent does, whose ads the PB-MAX and
 * MAX-floor networks also load, then the AppLovin SDK. Consent and test mode are inherited: they
 * already forward to AppLovin.
 */
public class MLADSMaxMediation extends MLADSAdmobMediation
{
	public static final String  NAME  = "Max";

	/**
	 * Instances of the respectively implemented ad types
	 */
	protected IMLADSAdView          banner;
	protected IMLADSAdView          mrec;
	protected IMLADSAdFullscreen    interstitial;
	protected IMLADSAdFullscreen    rewarded;

	// Registers this class for mediation
	public static void Register()
	{
		MLADSMediation.INSTANCE.registerMediationImplementation(MLADSMaxMediation.class, NAME);
	}

	@Override
	public String GetMediationName()
	{
		return NAME;
	}

	@Override
	public String getNetworkSDKVersion()
	{
		return AppLovinSdk.VERSION;
	}

	@Override
	public IMLADSAdView getBanner()
	{
		return banner;
	}

	@Override
	public IMLADSAdView getMrec()
	{
		return mrec;
	}

	@Override
	public IMLADSAdFullscreen getInterstitial()
	{
		return interstitial;
	}

	@Override
	public IMLADSAdFullscreen getRewarded()
	{
		return rewarded;
	}

	@Override
	public void initialize(Activity activity, MLADSConfig config, Consumer<Void> successCB, Consumer<String> errorCB)
	{
		// successCB runs once both SDKs have started and the ad units exist
		super.initialize(activity, config, admobStarted -> AppLovinSdk.getInstance(activity).initializeSdk(sdkConfiguration ->
		{
			createAdUnits(activity, config);
			successCB.accept(null);
		}), errorCB);
	}

	@Override
	public void setAudioMuted(Activity activity, boolean muted)
	{
		super.setAudioMuted(activity, muted);
		AppLovinSdk.getInstance(activity).getSettings().setMuted(muted);
	}

	@Override
	public void openDebugInspector(final Activity activity, final Consumer<String> errorCallback)
	{
		activity.runOnUiThread(() -> AppLovinSdk.getInstance(activity).showMediationDebugger());
	}

	/**
	 * Create ad unit instances for all ad formats
	 * but only if the ad unit ID has been set
	 */
	protected void createAdUnits(Activity activity, MLADSConfig config)
	{
		if (config.bannerAdUnit != null && !config.bannerAdUnit.isEmpty())
		{
			banner = new MLADSMaxBanner(config.bannerAdUnit, config.amazonBannerSlot);
		}

		if (config.mrecAdUnit != null && !config.mrecAdUnit.isEmpty())
		{
			mrec = new MLADSMaxMrec(config.mrecAdUnit, config.amazonMrecSlot);
		}

		if (config.interstitialAdUnit != null && !config.interstitialAdUnit.isEmpty())
		{
			interstitial = new MLADSMaxInterstitial(config.interstitialAdUnit, config.amazonInterstitialSlot);
		}

		if (config.rewardedAdUnit != null && !config.rewardedAdUnit.isEmpty())
		{
			rewarded = new MLADSMaxRewarded(config.rewardedAdUnit, config.amazonRewardedSlot);
		}
	}
}
