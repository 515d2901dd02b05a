// Stand-in for the AppLovin MAX SDK's ad listener, which can't be had here: the load and show
// events of an ad.
package com.applovin.mediation;

public interface MaxAdListener
{
	void onAdLoaded(MaxAd ad);

	void onAdLoadFailed(String adUnitId, MaxError error);

	void onAdDisplayed(MaxAd ad);

	void onAdHidden(MaxAd ad);

	void onAdClicked(MaxAd ad);

	void onAdDisplayFailed(MaxAd ad, MaxError error);
}
