// Stand-in for the AppLovin MAX SDK's settings, which can't be had here: keeps the muted flag.
package com.applovin.sdk;

public final class AppLovinSdkSettings
{
	private volatile boolean muted;

	public void setMuted(boolean muted)
	{
		this.muted = muted;
	}

	public boolean isMuted()
	{
		return muted;
	}
}
