// Stand-in for the Amazon Publisher Services SDK's bid callback, which can't be had here.
package com.amazon.device.ads;

public interface DTBAdCallback
{
	void onFailure(AdError adError);

	void onSuccess(DTBAdResponse adResponse);
}
