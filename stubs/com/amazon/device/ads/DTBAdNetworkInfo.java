// Stand-in for the Amazon Publisher Services SDK's network info, which can't be had here: it names
// the network that mediates the bid.
package com.amazon.device.ads;

import com.amazon.aps.ads.model.ApsAdNetwork;

public class DTBAdNetworkInfo
{
	public DTBAdNetworkInfo(ApsAdNetwork network)
	{
	}
}
