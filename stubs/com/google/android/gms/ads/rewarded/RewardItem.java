// Stand-in for the Google Mobile Ads SDK's RewardItem, which can't be had here: the reward a user
// earned; the project reads nothing from it.
package com.google.android.gms.ads.rewarded;

public class RewardItem
{
}
