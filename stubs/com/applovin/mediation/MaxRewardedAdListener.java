// Stand-in for the AppLovin MAX SDK's rewarded ad listener, which can't be had here: an ad
// listener that also hears the user being rewarded.
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener
{
	void onUserRewarded(MaxAd ad, MaxReward reward);
}
