// Stand-in for the AppLovin MAX SDK's MaxInterstitialAd, which can't be had here: an interstitial
// ad unit that loads from adserver.AdServer and "shows" by sending the show events.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

public class MaxInterstitialAd
{
	private final MaxAdUnit unit;

	public MaxInterstitialAd(String adUnitId, Context context)
	{
		this(adUnitId);
	}

	public MaxInterstitialAd(String adUnitId)
	{
		unit = new MaxAdUnit(adUnitId);
	}

	public void setListener(MaxAdListener listener)
	{
		unit.listener = listener;
	}

	public void setRevenueListener(MaxAdRevenueListener listener)
	{
		unit.revenueListener = listener;
	}

	public void setExtraParameter(String key, String value)
	{
		unit.extraParameters.put(key, value);
	}

	public void setLocalExtraParameter(String key, Object value)
	{
		unit.localExtraParameters.put(key, value);
	}

	public void loadAd()
	{
		unit.load(false);
	}

	public boolean isReady()
	{
		return unit.isReady();
	}

	public void showAd(Activity activity)
	{
		unit.show(false);
	}

	public void destroy()
	{
		unit.destroy();
	}
}
