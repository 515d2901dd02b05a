// Stand-in for the AppLovin MAX SDK's MaxAdView, which can't be had here: an empty view for a
// banner or MREC ad unit that loads from adserver.AdServer and earns its revenue on load.
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.sdk.AppLovinSdk;

public class MaxAdView extends FrameLayout
{
	private final MaxAdUnit unit;
	private boolean autoRefresh = true;

	public MaxAdView(String adUnitId, Context context)
	{
		super(context);
		unit = new MaxAdUnit(adUnitId);
	}

	// Uses the application context that AppLovinSdk.getInstance recorded
	public MaxAdView(String adUnitId, MaxAdViewConfiguration configuration)
	{
		this(adUnitId, AppLovinSdk.applicationContext());
	}

	public void setListener(MaxAdViewAdListener listener)
	{
		unit.listener = listener;
	}

	public void setRevenueListener(MaxAdRevenueListener listener)
	{
		unit.revenueListener = listener;
	}

	public void setExtraParameter(String key, String value)
	{
		unit.extraParameters.put(key, value);
	}

	public void setLocalExtraParameter(String key, Object value)
	{
		unit.localExtraParameters.put(key, value);
	}

	public void loadAd()
	{
		unit.load(true);
	}

	public void startAutoRefresh()
	{
		autoRefresh = true;
	}

	public void stopAutoRefresh()
	{
		autoRefresh = false;
	}

	public void destroy()
	{
		unit.destroy();
	}
}
