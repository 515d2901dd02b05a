// Stand-in for the Google Mobile Ads SDK's InterstitialAd, which can't be had here: loads from the
// AdServer table at the request's floor, and a show plays as a user who watches and closes it,
// with a paid event for the impression.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

import adserver.AdServer;

public class InterstitialAd
{
	private final    double                    ecpm;
	private final    ResponseInfo              responseInfo = new ResponseInfo();
	private volatile FullScreenContentCallback fullScreenContentCallback;
	private volatile OnPaidEventListener       paidEventListener;

	private InterstitialAd(double ecpm)
	{
		this.ecpm = ecpm;
	}

	public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback loadCallback)
	{
		Double ecpm = AdServer.fill(adUnitId, adRequest.getFloorCpm());

		AdServer.deliver(() ->
		{
			if (ecpm != null)
			{
				loadCallback.onAdLoaded(new InterstitialAd(ecpm));
			}
			else
			{
				loadCallback.onAdFailedToLoad(new LoadAdError("No fill"));
			}
		});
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

	public void show(Activity activity)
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
