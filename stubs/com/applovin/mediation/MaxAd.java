// Stand-in for the AppLovin MAX SDK's loaded ad, which can't be had here: the network that filled
// it and its revenue in USD for one impression.
package com.applovin.mediation;

public final class MaxAd
{
	private final String networkName;
	private final double revenue;

	public MaxAd(String networkName, double revenue)
	{
		this.networkName = networkName;
		this.revenue = revenue;
	}

	public String getNetworkName()
	{
		return networkName;
	}

	public double getRevenue()
	{
		return revenue;
	}
}
