// Stand-in for the AppLovin MAX SDK's revenue listener, which can't be had here: hears the
// revenue an ad earned.
package com.applovin.mediation;

public interface MaxAdRevenueListener
{
	void onAdRevenuePaid(MaxAd ad);
}
