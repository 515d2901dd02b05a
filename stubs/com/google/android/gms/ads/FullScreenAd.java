// Part of the stand-in for the Google Mobile Ads SDK, which can't be had here: what its
// interstitial and rewarded ads share. A show plays as a user who watches the ad, earns the reward
// if there is one, and closes it, with a paid event for the impression.
package com.google.android.gms.ads;

import adserver.AdServer;

public abstract class FullScreenAd
{
	private final    double                    ecpm;
	private final    ResponseInfo              responseInfo = new ResponseInfo();
	private volatile FullScreenContentCallback fullScreenContentCallback;
	private volatile OnPaidEventListener       paidEventListener;

	protected FullScreenAd(double ecpm)
	{
		this.ecpm = ecpm;
	}

	public ResponseInfo getResponseInfo()
	{
		return responseInfo;
	}

	public void setFullScreenContentCallback(FullScreenContentCallback fullScreenContentCallback)
	{
		this.fullScreenContentCallback = fullScreenContentCallback;
	}

	public void setOnPaidEventListener(OnPaidEventListener paidEventListener)
	{
		this.paidEventListener = paidEventListener;
	}

	protected void play(Runnable reward)
	{
		AdServer.deliver(() ->
		{
			FullScreenContentCallback callback = fullScreenContentCallback;

			if (callback != null)
			{
				callback.onAdShowedFullScreenContent();
			}
		});
		AdServer.deliver(() ->
		{
			OnPaidEventListener listener = paidEventListener;

			if (listener != null)
			{
				listener.onPaidEvent(new AdValue(Math.round(ecpm * 1000), "USD"));
			}
		});
		AdServer.deliver(reward);
		AdServer.deliver(() ->
		{
			FullScreenContentCallback callback = fullScreenContentCallback;

			if (callback != null)
			{
				callback.onAdDismissedFullScreenContent();
			}
		});
	}
}
