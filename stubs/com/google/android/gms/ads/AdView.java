// Stand-in for the Google Mobile Ads SDK's AdView, which can't be had here: a banner or MREC view
// that fills from the AdServer table at the request's floor and reports a paid event when it
// loads. A destroyed view reports nothing more.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

import adserver.AdServer;

public class AdView extends FrameLayout
{
	private          String              adUnitId;
	private          AdSize              adSize;
	private volatile AdListener          adListener;
	private volatile OnPaidEventListener paidEventListener;
	private volatile ResponseInfo        responseInfo;
	private volatile boolean             paused;
	private volatile boolean             destroyed;

	public AdView(Context context)
	{
		super(context);
	}

	public void setAdUnitId(String adUnitId)
	{
		this.adUnitId = adUnitId;
	}

	public void setAdSize(AdSize adSize)
	{
		this.adSize = adSize;
	}

	public void setAdListener(AdListener adListener)
	{
		this.adListener = adListener;
	}

	public void setOnPaidEventListener(OnPaidEventListener paidEventListener)
	{
		this.paidEventListener = paidEventListener;
	}

	// Null until the view has loaded an ad
	public ResponseInfo getResponseInfo()
	{
		return responseInfo;
	}

	public void loadAd(AdRequest adRequest)
	{
		Double ecpm = AdServer.fill(adUnitId, adRequest.getFloorCpm());

		AdServer.deliver(() ->
		{
			if (destroyed)
			{
				return;
			}

			if (ecpm != null)
			{
				responseInfo = new ResponseInfo();
			}

			AdListener listener = adListener;

			if (listener != null && ecpm != null)
			{
				listener.onAdLoaded();
			}
			else if (listener != null)
			{
				listener.onAdFailedToLoad(new LoadAdError("No fill"));
			}
		});

		if (ecpm != null)
		{
			AdServer.deliver(() ->
			{
				OnPaidEventListener listener = paidEventListener;

				if (!destroyed && listener != null)
				{
					listener.onPaidEvent(new AdValue(Math.round(ecpm * 1000), "USD"));
				}
			});
		}
	}

	public void resume()
	{
		paused = false;
	}

	public void pause()
	{
		paused = true;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void destroy()
	{
		destroyed = true;
	}
}
