// Stand-in for the AppLovin MAX SDK's error, which can't be had here: says why a load or a show
// failed.
package com.applovin.mediation;

public final class MaxError
{
	private final String message;

	public MaxError(String message)
	{
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
