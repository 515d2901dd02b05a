// Stand-in for the User Messaging Platform's ConsentInformation, which can't be had here: answers
// the consent status that the host sets (0 until it does).
package com.google.android.ump;

public class ConsentInformation
{
	public static volatile int consentStatus;

	public int getConsentStatus()
	{
		return consentStatus;
	}
}
