// Stand-in for the AppLovin MAX SDK's ad view listener, which can't be had here: an ad listener
// that also hears a banner expand and collapse.
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener
{
	void onAdExpanded(MaxAd ad);

	void onAdCollapsed(MaxAd ad);
}
