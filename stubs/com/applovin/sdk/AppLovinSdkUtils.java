// Stand-in for the AppLovin MAX SDK's utilities, which can't be had here: converts dp to pixels
// and holds the size of an ad.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinSdkUtils
{
	private AppLovinSdkUtils()
	{
	}

	// A size in dp
	public static final class Size
	{
		private final int width;
		private final int height;

		public Size(int width, int height)
		{
			this.width = width;
			this.height = height;
		}

		public int getHeight()
		{
			return height;
		}
	}

	public static int dpToPx(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
