// Stand-in for the Google Mobile Ads SDK's RewardedAd, which can't be had here: loads from the
// AdServer table at the request's floor, and a show plays as a user who watches it to the reward
// and closes it, with a paid event for the impression.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.ResponseInfo;

import adserver.AdServer;

public class RewardedAd
{
	private final    double                    ecpm;
	private final    ResponseInfo              responseInfo = new ResponseInfo();
	private volatile FullScreenContentCallback fullScreenContentCallback;
	private volatile OnPaidEventListener       paidEventListener;

	private RewardedAd(double ecpm)
	{
		this.ecpm = ecpm;
	}

	public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback)
	{
		Double ecpm = AdServer.fill(adUnitId, adRequest.getFloorCpm());

		AdServer.deliver(() ->
		{
			if (ecpm != null)
			{
				loadCallback.onAdLoaded(new RewardedAd(ecpm));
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

	public void show(Activity activity, OnUserEarnedRewardListener rewardListener)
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
		AdServer.deliver(() -> rewardListener.onUserEarnedReward(new RewardItem()));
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
