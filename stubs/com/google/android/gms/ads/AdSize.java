// Stand-in for the Google Mobile Ads SDK's AdSize, which can't be had here: a banner or MREC size
// in dp, converted to pixels by the display density.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize
{
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int width;
	private final int height;

	private AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	// The full width given, 50 dp high below a 728 dp width and 90 dp from it
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width)
	{
		return new AdSize(width, width < 728 ? 50 : 90);
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidthInPixels(Context context)
	{
		return toPixels(context, width);
	}

	public int getHeightInPixels(Context context)
	{
		return toPixels(context, height);
	}

	private static int toPixels(Context context, int dp)
	{
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
