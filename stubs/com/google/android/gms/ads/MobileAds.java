// Stand-in for the Google Mobile Ads SDK's MobileAds, which can't be had here: initializes with
// AdMob's own adapter ready, keeps the mute state and the request configuration, and opens the ad
// inspector only for a test device.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.SystemClock;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

import adserver.AdServer;

public class MobileAds
{
	public static volatile boolean              appMuted;
	public static volatile RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();

	private MobileAds()
	{
	}

	public static void initialize(Context context, OnInitializationCompleteListener listener)
	{
		long start = SystemClock.uptimeMillis();

		AdServer.deliver(() ->
		{
			AdapterStatus status = new AdapterStatus("Ready", (int) (SystemClock.uptimeMillis() - start));
			listener.onInitializationComplete(new InitializationStatus(Collections.singletonMap(AdMobAdapter.class.getName(), status)));
		});
	}

	public static VersionInfo getVersion()
	{
		return new VersionInfo(24, 0, 0);
	}

	public static void setAppMuted(boolean muted)
	{
		appMuted = muted;
	}

	public static void setRequestConfiguration(RequestConfiguration configuration)
	{
		requestConfiguration = configuration;
	}

	public static void openAdInspector(Context context, OnAdInspectorClosedListener listener)
	{
		AdInspectorError error = requestConfiguration.getTestDeviceIds().isEmpty()
				? new AdInspectorError("The ad inspector opens only on a test device")
				: null;

		AdServer.deliver(() -> listener.onAdInspectorClosed(error));
	}
}
