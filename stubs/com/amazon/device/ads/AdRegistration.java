// Stand-in for the Amazon Publisher Services SDK's registration, which can't be had here: it keeps
// the app id and the MRAID settings it is given.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration
{
	public static String        appId;
	public static String[]      mraidSupportedVersions;
	public static MRAIDPolicy   mraidPolicy;

	public static AdRegistration getInstance(String appId, Context context)
	{
		AdRegistration.appId = appId;
		return new AdRegistration();
	}

	public static void setMRAIDSupportedVersions(String[] versions)
	{
		mraidSupportedVersions = versions;
	}

	public static void setMRAIDPolicy(MRAIDPolicy policy)
	{
		mraidPolicy = policy;
	}
}
