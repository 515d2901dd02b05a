// Stand-in for the Mintegral SDK, which can't be had here: one SDK object that keeps the last do
// not track status.
package com.mbridge.msdk.out;

public class MBridgeSDKFactory
{
	private static final MBridgeSDK sdk = new MBridgeSDK();

	public static MBridgeSDK getMBridgeSDK()
	{
		return sdk;
	}

	public static class MBridgeSDK
	{
		public boolean doNotTrackStatus;

		public void setDoNotTrackStatus(boolean doNotTrack)
		{
			doNotTrackStatus = doNotTrack;
		}
	}
}
