// Stand-in for the Amazon Publisher Services SDK's MRAID policy, which can't be had here.
package com.amazon.device.ads;

public enum MRAIDPolicy
{
	CUSTOM
}
