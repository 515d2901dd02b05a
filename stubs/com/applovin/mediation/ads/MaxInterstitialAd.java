// Stand-in for the AppLovin MAX SDK's MaxInterstitialAd, which can't be had here: an interstitial
// ad unit that loads from adserver.AdServer and "shows" by sending the show events.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends MaxFullscreenAd
{
	public MaxInterstitialAd(String adUnitId, Context context)
	{
		this(adUnitId);
	}

	public MaxInterstitialAd(String adUnitId)
	{
		super(adUnitId);
	}

	public void setListener(MaxAdListener listener)
	{
		unit.listener = listener;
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
