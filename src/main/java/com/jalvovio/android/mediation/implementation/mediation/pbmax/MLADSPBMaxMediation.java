/*
 * Swaps the MAX adapter's ad objects for PB-MAX ones, which also take the format's waterfall and
 * the shared try count and uplift percentage. Startup, consent, muting and the debugger all come
 * from MLADSMaxMediation. That parent calls createAdUnits only after both AdMob and AppLovin have
 * started. A separate registry name lets the host pick this adapter instead of plain MAX.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmax;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.mediation.max.MLADSMaxMediation;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxBanner;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxMrec;
import com.jalvovio.android.mediation.implementation.mediation.pbmax.type.MLADSPBMaxRewarded;

/**
 * PB-MAX mediation adapter: each format loads a MAX reference ad against an AdMob waterfall of
 * price floors, and the higher revenue is shown.
 */
public class MLADSPBMaxMediation extends MLADSMaxMediation
{
	/**
	 * The registry key. It must differ from MLADSMaxMediation.NAME, because registering under the
	 * same name would replace the other class in the map.
	 */
	public static final String  NAME  = "PBMax";

	// Registers this class for mediation
	public static void Register()
	{
		MLADSMediation.INSTANCE.registerMediationImplementation(MLADSPBMaxMediation.class, NAME);
	}

	/**
	 * Needed because a static NAME only hides the parent's field, so without this override the
	 * parent's method would keep reporting Max.
	 */
	@Override
	public String GetMediationName()
	{
		return NAME;
	}

	/**
	 * There is no super call, so no plain MAX objects are made. A null or empty ad unit leaves
	 * that field null, and its getter then returns null.
	 */
	@Override
	protected void createAdUnits(Activity activity, MLADSConfig config)
	{
		if (config.bannerAdUnit != null && !config.bannerAdUnit.isEmpty())
		{
			banner = new MLADSPBMaxBanner(config.bannerAdUnit, config.amazonBannerSlot, config.bannerWaterfall, config.waterfallNumTries, config.waterfallUpliftPercentage);
		}

		if (config.mrecAdUnit != null && !config.mrecAdUnit.isEmpty())
		{
			mrec = new MLADSPBMaxMrec(config.mrecAdUnit, config.amazonMrecSlot, config.mrecWaterfall, config.waterfallNumTries, config.waterfallUpliftPercentage);
		}

		if (config.interstitialAdUnit != null && !config.interstitialAdUnit.isEmpty())
		{
			interstitial = new MLADSPBMaxInterstitial(config.interstitialAdUnit, config.amazonInterstitialSlot, config.interstitialWaterfall, config.waterfallNumTries, config.waterfallUpliftPercentage);
		}

		if (config.rewardedAdUnit != null && !config.rewardedAdUnit.isEmpty())
		{
			rewarded = new MLADSPBMaxRewarded(config.rewardedAdUnit, config.amazonRewardedSlot, config.rewardedWaterfall, config.waterfallNumTries, config.waterfallUpliftPercentage);
		}
	}
}
