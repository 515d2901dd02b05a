// Stand-in for the Google Mobile Ads SDK's RewardedAd, which can't be had here: loads from the
// AdServer table at the request's floor, and a show plays as a user who watches it to the reward
// and closes it, with a paid event for the impression.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

import adserver.AdServer;

public class RewardedAd extends FullScreenAd
{
	private RewardedAd(double ecpm)
	{
		super(ecpm);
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

	public void show(Activity activity, OnUserEarnedRewardListener rewardListener)
	{
		play(() -> rewardListener.onUserEarnedReward(new RewardItem()));
	}
}
