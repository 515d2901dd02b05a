// Stand-in for the Amazon Publisher Services SDK's AdMob helper, which can't be had here: it puts
// the slot and its size in the extras of an AdMob request.
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdUtil
{
	public static Bundle createAdMobBannerRequestBundle(String slotUUID, int width, int height)
	{
		Bundle bundle = createAdMobInterstitialRequestBundle(slotUUID);
		bundle.putInt("width", width);
		bundle.putInt("height", height);
		return bundle;
	}

	public static Bundle createAdMobInterstitialRequestBundle(String slotUUID)
	{
		Bundle bundle = new Bundle();
		bundle.putString("slot", slotUUID);
		return bundle;
	}
}
