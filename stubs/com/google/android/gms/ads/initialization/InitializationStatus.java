// Stand-in for the Google Mobile Ads SDK's InitializationStatus, which can't be had here: the
// status of each adapter, by its class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public class InitializationStatus
{
	private final Map<String, AdapterStatus> adapterStatusMap;

	public InitializationStatus(Map<String, AdapterStatus> adapterStatusMap)
	{
		this.adapterStatusMap = adapterStatusMap;
	}

	public Map<String, AdapterStatus> getAdapterStatusMap()
	{
		return adapterStatusMap;
	}
}
