// Stand-in for the Amazon Publisher Services SDK's bid request, which can't be had here: a slot in
// the stand-in ad server's table bids, any other fails. The answer reaches the main looper.
package com.amazon.device.ads;

import android.content.Context;

import adserver.AdServer;

public class DTBAdRequest
{
	private DTBAdSize[] sizes = new DTBAdSize[0];

	public DTBAdRequest(Context context, DTBAdNetworkInfo networkInfo)
	{
	}

	public void setSizes(DTBAdSize... sizes)
	{
		this.sizes = sizes;
	}

	public void loadAd(DTBAdCallback callback)
	{
		for (DTBAdSize size : sizes)
		{
			if (AdServer.fill(size.slotUUID, 0) != null)
			{
				AdServer.deliver(() -> callback.onSuccess(new DTBAdResponse()));
				return;
			}
		}
		AdServer.deliver(() -> callback.onFailure(new AdError()));
	}
}
