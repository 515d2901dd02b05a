// Stand-in for the Facebook Audience Network SDK's settings, which can't be had here: it keeps the
// last data processing options.
package com.facebook.ads;

public class AdSettings
{
	public static String[] dataProcessingOptions;

	public static void setDataProcessingOptions(String[] options)
	{
		dataProcessingOptions = options;
	}

	public static void setDataProcessingOptions(String[] options, int country, int state)
	{
		dataProcessingOptions = options;
	}
}
