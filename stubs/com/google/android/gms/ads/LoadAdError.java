// Stand-in for the Google Mobile Ads SDK's LoadAdError, which can't be had here: the error of a
// load that got no fill.
package com.google.android.gms.ads;

public class LoadAdError extends AdError
{
	public LoadAdError(String message)
	{
		super(message);
	}
}
