// Stand-in for the AppLovin MAX SDK's logic shared by its ad classes, which can't be had here:
// one ad unit's parameters, listeners and loaded ad, filled by adserver.AdServer.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import adserver.AdServer;

final class MaxAdUnit
{
	// Extra parameter holding the floor, a CPM as a string
	private static final String FLOOR_PARAMETER = "jC7Fp";

	final String adUnitId;
	final Map<String, String> extraParameters = Collections.synchronizedMap(new HashMap<>());
	final Map<String, Object> localExtraParameters = Collections.synchronizedMap(new HashMap<>());
	volatile MaxAdListener listener;
	volatile MaxAdRevenueListener revenueListener;

	// The loaded ad until it is shown, else null
	private volatile MaxAd loadedAd;
	private volatile boolean destroyed;

	MaxAdUnit(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	// Requests an ad at the floor, if any; an ad view earns its revenue as soon as it loads
	void load(boolean paidOnLoad)
	{
		if (destroyed)
			return;

		String floor = extraParameters.get(FLOOR_PARAMETER);
		Double ecpm = AdServer.fill(adUnitId, floor == null ? 0 : Double.parseDouble(floor));
		if (ecpm == null)
		{
			MaxError error = new MaxError("No fill for ad unit " + adUnitId);
			deliver(target -> target.onAdLoadFailed(adUnitId, error));
			return;
		}

		MaxAd ad = new MaxAd("AppLovin", ecpm / 1000);
		AdServer.deliver(() -> loadedAd = ad);
		deliver(target -> target.onAdLoaded(ad));
		if (paidOnLoad)
			deliverRevenue(ad);
	}

	boolean isReady()
	{
		return loadedAd != null;
	}

	// Shows the loaded ad; a rewarded one rewards the user before it is hidden
	void show(boolean rewarded)
	{
		MaxAd ad = loadedAd;
		loadedAd = null;
		if (ad == null)
		{
			MaxError error = new MaxError("No ad is ready to show for ad unit " + adUnitId);
			deliver(target -> target.onAdDisplayFailed(null, error));
			return;
		}

		deliver(target -> target.onAdDisplayed(ad));
		deliverRevenue(ad);
		// A rewarded ad only takes a MaxRewardedAdListener
		if (rewarded)
			deliver(target -> ((MaxRewardedAdListener) target).onUserRewarded(ad, new MaxReward()));
		deliver(target -> target.onAdHidden(ad));
	}

	void destroy()
	{
		destroyed = true;
		loadedAd = null;
	}

	// Delivers a callback to the listener set when it runs, if there is one and the ad isn't destroyed
	private void deliver(Consumer<MaxAdListener> callback)
	{
		AdServer.deliver(() ->
		{
			MaxAdListener current = listener;
			if (current != null && !destroyed)
				callback.accept(current);
		});
	}

	private void deliverRevenue(MaxAd ad)
	{
		AdServer.deliver(() ->
		{
			MaxAdRevenueListener current = revenueListener;
			if (current != null && !destroyed)
				current.onAdRevenuePaid(ad);
		});
	}
}
