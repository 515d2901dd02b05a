/*
 * Swaps the MAX adapter's ad objects for MAX-floor types. Banner and MREC are built from ad unit
 * and Amazon slot only. Interstitial and rewarded also get the format's own waterfall and its
 * per-network waterfalls. Startup is inherited, so this runs only after AdMob and AppLovin have
 * started.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.MLADSMediation;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;
import com.jalvovio.android.mediation.implementation.mediation.max.MLADSMaxMediation;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.MLADSMaxFloorBanner;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.MLADSMaxFloorInterstitial;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.MLADSMaxFloorMrec;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.MLADSMaxFloorRewarded;

/**
 * MAX-floor mediation adapter: a MAX main ad whose price becomes the floor of a waterfall of
 * per-network handlers for the fullscreen formats. Banner and MREC are plain MAX.
 */
public class MLADSPBMaxFloorMediation extends MLADSMaxMediation
{
	/**
	 * Registry key, distinct from Max and PBMax, so all three can be registered together.
	 */
	public static final String  NAME  = "PBMaxFloor";

	// Registers this class for mediation
	public static void Register()
	{
		MLADSMediation.INSTANCE.registerMediationImplementation(MLADSPBMaxFloorMediation.class, NAME);
	}

	/**
	 * Required because the static NAME only hides the parent's field.
	 */
	@Override
	public String GetMediationName()
	{
		return NAME;
	}

	/**
	 * There is no super call: a format whose ad unit is null or empty keeps a null field. The
	 * shared waterfallNumTries and waterfallUpliftPercentage are not passed to any type here,
	 * unlike in PB-MAX.
	 */
	@Override
	protected void createAdUnits(Activity activity, MLADSConfig config)
	{
		if (config.bannerAdUnit != null && !config.bannerAdUnit.isEmpty())
		{
			banner = new MLADSMaxFloorBanner(config.bannerAdUnit, config.amazonBannerSlot);
		}

		if (config.mrecAdUnit != null && !config.mrecAdUnit.isEmpty())
		{
			mrec = new MLADSMaxFloorMrec(config.mrecAdUnit, config.amazonMrecSlot);
		}

		if (config.interstitialAdUnit != null && !config.interstitialAdUnit.isEmpty())
		{
			interstitial = new MLADSMaxFloorInterstitial(config.interstitialAdUnit, config.amazonInterstitialSlot, config.interstitialWaterfall, config.interstitialWaterfallPerNetwork);
		}

		if (config.rewardedAdUnit != null && !config.rewardedAdUnit.isEmpty())
		{
			rewarded = new MLADSMaxFloorRewarded(config.rewardedAdUnit, config.amazonRewardedSlot, config.rewardedWaterfall, config.rewardedWaterfallPerNetwork);
		}
	}
}
