// Stand-in for the AppLovin MAX SDK's ad formats, which can't be had here: the banner and its
// adaptive size.
package com.applovin.mediation;

import android.app.Activity;
import android.util.DisplayMetrics;

import com.applovin.sdk.AppLovinSdkUtils;

public enum MaxAdFormat
{
	BANNER;

	// The full width of the activity's display in dp, 90 dp high from a 728 dp width and 50 dp
	// below it
	public AppLovinSdkUtils.Size getAdaptiveSize(Activity activity)
	{
		DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
		float widthDp = metrics.widthPixels / metrics.density;
		return new AppLovinSdkUtils.Size((int) widthDp, widthDp >= 728 ? 90 : 50);
	}
}
