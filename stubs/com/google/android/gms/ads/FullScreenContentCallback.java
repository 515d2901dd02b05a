// Stand-in for the Google Mobile Ads SDK's FullScreenContentCallback, which can't be had here: the
// events of a shown interstitial or rewarded ad, each doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
	public void onAdShowedFullScreenContent()
	{
	}

	public void onAdDismissedFullScreenContent()
	{
	}

	public void onAdFailedToShowFullScreenContent(AdError adError)
	{
	}

	public void onAdImpression()
	{
	}

	public void onAdClicked()
	{
	}
}
