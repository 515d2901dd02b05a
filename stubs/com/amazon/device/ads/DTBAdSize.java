// Stand-in for the Amazon Publisher Services SDK's slot sizes, which can't be had here: a slot id
// with its size in dp; the stand-in bids by slot alone.
package com.amazon.device.ads;

public class DTBAdSize
{
	final String slotUUID;

	public DTBAdSize(int width, int height, String slotUUID)
	{
		this.slotUUID = slotUUID;
	}

	public static class DTBInterstitialAdSize extends DTBAdSize
	{
		public DTBInterstitialAdSize(String slotUUID)
		{
			super(0, 0, slotUUID);
		}
	}

	public static class DTBVideo extends DTBAdSize
	{
		public DTBVideo(int width, int height, String slotUUID)
		{
			super(width, height, slotUUID);
		}
	}
}
