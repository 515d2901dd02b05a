// Stand-in for the AppLovin MAX SDK's MaxRewardedAd, which can't be had here: one rewarded ad per
// ad unit until it is destroyed, loading from adserver.AdServer and "showing" by sending the show
// and reward events.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd extends MaxFullscreenAd
{
	// Ad unit id -> its live instance
	private static final Map<String, MaxRewardedAd> INSTANCES = new HashMap<>();

	private MaxRewardedAd(String adUnitId)
	{
		super(adUnitId);
	}

	public static MaxRewardedAd getInstance(String adUnitId, Context context)
	{
		return getInstance(adUnitId);
	}

	public static MaxRewardedAd getInstance(String adUnitId)
	{
		synchronized (INSTANCES)
		{
			return INSTANCES.computeIfAbsent(adUnitId, MaxRewardedAd::new);
		}
	}

	public void setListener(MaxRewardedAdListener listener)
	{
		unit.listener = listener;
	}

	public void showAd(Activity activity)
	{
		unit.show(true);
	}

	// Also lets getInstance make a new instance for this ad unit
	public void destroy()
	{
		unit.destroy();
		synchronized (INSTANCES)
		{
			INSTANCES.remove(unit.adUnitId, this);
		}
	}
}
