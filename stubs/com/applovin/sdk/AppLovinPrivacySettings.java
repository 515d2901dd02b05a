// Stand-in for the AppLovin MAX SDK's privacy settings, which can't be had here: keeps the last
// "do not sell" flag where a test can read it.
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings
{
	private static volatile boolean doNotSell;

	private AppLovinPrivacySettings()
	{
	}

	public static void setDoNotSell(boolean doNotSell, Context context)
	{
		AppLovinPrivacySettings.doNotSell = doNotSell;
	}

	// The last value given to setDoNotSell, for tests
	public static boolean isDoNotSell()
	{
		return doNotSell;
	}
}
