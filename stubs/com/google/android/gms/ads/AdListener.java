// Stand-in for the Google Mobile Ads SDK's AdListener, which can't be had here: the events of an
// AdView, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener
{
	public void onAdLoaded()
	{
	}

	public void onAdFailedToLoad(LoadAdError loadAdError)
	{
	}

	public void onAdOpened()
	{
	}

	public void onAdClosed()
	{
	}
}
