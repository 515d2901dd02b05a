// Stand-in for the Google Mobile Ads SDK's OnUserEarnedRewardListener, which can't be had here:
// told when the user of a rewarded ad earns the reward.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener
{
	void onUserEarnedReward(RewardItem rewardItem);
}
