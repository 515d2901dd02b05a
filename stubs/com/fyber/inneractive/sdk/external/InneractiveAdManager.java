// Stand-in for the DT Exchange SDK, which can't be had here: it keeps the last US privacy string.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager
{
	public static String usPrivacyString;

	public static void setUSPrivacyString(String privacyString)
	{
		usPrivacyString = privacyString;
	}
}
