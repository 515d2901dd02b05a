// Stand-in for the Google Mobile Ads SDK's AdRequest, which can't be had here: keeps the extras
// bundles by adapter class, and reads the floor from AdMob's own ("rusd", in cents).
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
	private final Map<Class<?>, Bundle> extrasBundles;

	private AdRequest(Map<Class<?>, Bundle> extrasBundles)
	{
		this.extrasBundles = extrasBundles;
	}

	public Bundle getNetworkExtrasBundle(Class<?> adapterClass)
	{
		return extrasBundles.get(adapterClass);
	}

	// The floor as a CPM in USD, 0 when the request has none
	public double getFloorCpm()
	{
		Bundle extras = getNetworkExtrasBundle(AdMobAdapter.class);
		String cents  = extras == null ? null : extras.getString("rusd");
		return cents == null ? 0 : Double.parseDouble(cents) / 100;
	}

	public static class Builder
	{
		private final Map<Class<?>, Bundle> extrasBundles = new HashMap<>();

		public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras)
		{
			extrasBundles.put(adapterClass, networkExtras);
			return this;
		}

		public AdRequest build()
		{
			return new AdRequest(new HashMap<>(extrasBundles));
		}
	}
}
