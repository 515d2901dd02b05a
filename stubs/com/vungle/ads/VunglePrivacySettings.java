// Stand-in for the Vungle SDK's privacy settings, which can't be had here: it keeps the last CCPA
// status.
package com.vungle.ads;

public class VunglePrivacySettings
{
	public static Boolean ccpaStatus;

	public static void setCCPAStatus(boolean optedIn)
	{
		ccpaStatus = optedIn;
	}
}
