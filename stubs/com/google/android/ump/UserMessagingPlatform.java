// Stand-in for the User Messaging Platform, which can't be had here: gives the app's consent
// information.
package com.google.android.ump;

import android.content.Context;

public class UserMessagingPlatform
{
	private UserMessagingPlatform()
	{
	}

	public static ConsentInformation getConsentInformation(Context context)
	{
		return new ConsentInformation();
	}
}
