// Part of the stand-in for the AppLovin MAX SDK, which can't be had here: what its interstitial
// and rewarded ads share, over one ad unit that loads from adserver.AdServer.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdRevenueListener;

abstract class MaxFullscreenAd
{
	final MaxAdUnit unit;

	MaxFullscreenAd(String adUnitId)
	{
		unit = new MaxAdUnit(adUnitId);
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
}
