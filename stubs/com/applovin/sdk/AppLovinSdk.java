// Stand-in for the AppLovin MAX SDK's entry point, which can't be had here: one instance per
// process that records the latest application context, "initializes" at once and keeps its settings.
package com.applovin.sdk;

import android.content.Context;

import adserver.AdServer;

public final class AppLovinSdk
{
	public static final String VERSION = "13.0.0";

	private static AppLovinSdk instance;

	private volatile Context context;
	private final AppLovinSdkSettings settings = new AppLovinSdkSettings();
	private volatile boolean mediationDebuggerShown;

	public interface SdkInitializationListener
	{
		void onSdkInitialized(AppLovinSdkConfiguration configuration);
	}

	public static synchronized AppLovinSdk getInstance(Context context)
	{
		if (instance == null)
			instance = new AppLovinSdk();
		instance.context = context.getApplicationContext();
		return instance;
	}

	// The stand-in's own: the application context recorded by getInstance, for the ad views made
	// without a context
	public static synchronized Context applicationContext()
	{
		if (instance == null)
			throw new IllegalStateException("AppLovinSdk.getInstance(context) has not been called");
		return instance.context;
	}

	public void initializeSdk(SdkInitializationListener listener)
	{
		AdServer.deliver(() ->
		{
			if (listener != null)
				listener.onSdkInitialized(new AppLovinSdkConfiguration());
		});
	}

	public void showMediationDebugger()
	{
		mediationDebuggerShown = true;
	}

	// Whether showMediationDebugger was called, for tests
	public boolean isMediationDebuggerShown()
	{
		return mediationDebuggerShown;
	}

	public AppLovinSdkSettings getSettings()
	{
		return settings;
	}
}
