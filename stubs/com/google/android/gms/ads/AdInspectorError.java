// Stand-in for the Google Mobile Ads SDK's AdInspectorError, which can't be had here: the error
// the ad inspector closes with; its text is its message.
package com.google.android.gms.ads;

public class AdInspectorError extends AdError
{
	public AdInspectorError(String message)
	{
		super(message);
	}

	@Override
	public String toString()
	{
		return getMessage();
	}
}
