/*
 * Wraps a single AdMob adaptive banner behind the IMLADSAdView interface, so callers see it only
 * through a create, load, show/hide and destroy sequence. createNew must run before load, since
 * load does nothing until setupBannerAd has built the view and measured its size. Every SDK
 * callback, including paid events, is forwarded to the event listener on a new background thread
 * rather than on the thread that delivered it.
 */
package com.jalvovio.android.mediation.implementation.mediation.admob.type;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowMetrics;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdView;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class MLADSAdmobBanner implements IMLADSAdView
{
	private final String logTag = this.getClass().getSimpleName();

	/**
	 * An empty or null ad unit makes createNew a no-op, so such a banner never loads.
	 */
	private String                adUnit;
	private String                amazonSlot;
	private IMLADSEventListener   eventListener;
	private AdView                adView;
	/**
	 * Set together with adView in setupBannerAd; load reads its width and height for the Amazon
	 * request bundle, so it must not be used before createNew.
	 */
	private AdSize                adSize;

	public MLADSAdmobBanner(String adUnit, String amazonSlot)
	{
		this.adUnit = adUnit;
		this.amazonSlot = amazonSlot;
	}

	@Override
	public void setEventListener(IMLADSEventListener eventListener)
	{
		this.eventListener = eventListener;
	}

	@Override
	public void createNew(Activity activity)
	{
		// Tearing down first means a repeated createNew never leaves an old view alive or
		// attached, even when the new one is then skipped.
		destroy();

		if (activity == null)
		{
			return;
		}

		if(adUnit == null || adUnit.isEmpty())
		{
			return;
		}

		setupBannerAd(activity);
		setupPaidEventHandler();
	}

	@Override
	public void destroy()
	{
		if (adView != null)
		{
			// The view is destroyed and detached from its parent before the reference is dropped,
			// so no stale banner stays on screen.
			adView.destroy();

			// remove ad view from parent (if there is one)
			ViewParent parent = adView.getParent();
			if (parent instanceof ViewGroup)
			{
				((ViewGroup) parent).removeView(adView);
			}

			adView = null;
		}
	}

	@Override
	public void load()
	{
		// Calling load before createNew, or after destroy, silently requests nothing.
		if (adView != null)
		{
			AdRequest.Builder builder = new AdRequest.Builder();

			// Without an Amazon slot the request carries no extras, and the bid bundle is sized to
			// the adaptive banner, for example 411 by 64.
			if (amazonSlot != null && !amazonSlot.isEmpty())
			{
				int width  = adSize.getWidth();
				int height = adSize.getHeight();

				Bundle adRequestBundle = DTBAdUtil.createAdMobBannerRequestBundle(amazonSlot, width, height);
				builder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, adRequestBundle);
			}

			AdRequest adRequest = builder.build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	public void onShown()
	{
		// Visibility changes map to resuming and pausing the view; the activity lifecycle methods
		// below forward nothing.
		if(adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onHidden()
	{
		if(adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
	}

	/**
	 * Instantiates a new AdView object
	 * and sets up the AdListener
	 */
	private void setupBannerAd(Activity activity)
	{
		this.adView = new AdView(activity);
		adView.setBackgroundColor(Color.TRANSPARENT);
		adView.setAdUnitId(adUnit);

		adSize = getAdSize(activity);
		adView.setAdSize(adSize);

		// sets focus to the parent layout instead of the banner ad, to avoid taking
		// focus if clicked or tapped on during viewing
		adView.setDescendantFocusability(AdView.FOCUS_BLOCK_DESCENDANTS);
		adView.setAdListener(new AdListener()
		{
			@Override
			public void onAdLoaded()
			{
				new Thread(() ->
				{
					// The listener is read when the thread runs, so one set or cleared in the
					// meantime decides who is notified.
					if (eventListener != null)
					{
						try
						{
							// When the SDK gives no response info the adapter name is an empty
							// string, and the price passed is always 0.0f.
							String adapterClassName = adView.getResponseInfo() != null ? adView.getResponseInfo().getMediationAdapterClassName() : "";
							eventListener.didLoad(adapterClassName, 0.0f, adView);
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}).start();
			}

			@Override
			public void onAdFailedToLoad(LoadAdError loadAdError)
			{
				new Thread(() ->
				{
					if (eventListener != null)
					{
						eventListener.didFailToLoad(loadAdError.getMessage());
					}
				}).start();
			}

			@Override
			public void onAdClosed()
			{
				new Thread(() ->
				{
					if (eventListener != null)
					{
						// Passing false marks this close as not a completed fullscreen dismissal,
						// unlike the interstitial's dismissed callback.
						eventListener.didDismiss(false);
					}
				}).start();
			}

			@Override
			public void onAdOpened()
			{
				new Thread(() ->
				{
					if (eventListener != null)
					{
						eventListener.willPresent();
					}
				}).start();
			}
		});
	}

	private void setupPaidEventHandler()
	{
		// The view that pays, kept for the thread, since destroy or createNew may clear the field
		// first
		AdView paidAdView = adView;
		paidAdView.setOnPaidEventListener(adValue -> new Thread(() ->
				{
					if (eventListener != null)
					{
						String adapterClassName = paidAdView.getResponseInfo() != null ? paidAdView.getResponseInfo().getMediationAdapterClassName() : "";
						eventListener.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), adapterClassName);
					}
				}).start()
		);
	}

	public AdSize getAdSize(Activity activity)
	{
		// Determine the screen width (less decorations) to use for the ad width.
		WindowMetrics windowMetrics;
		DisplayMetrics displayMetrics = activity.getResources().getDisplayMetrics();
		int width                     = displayMetrics.widthPixels;

		// From API 30 the window bounds replace the display width, so split-screen or windowed
		// layouts get the width of this window only.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
		{
			windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
			width = windowMetrics.getBounds().width();
		}

		float density  = displayMetrics.density;
		// Pixels become density-independent units, for example 1080 px at density 2.625 gives 411.
		int   adWidth = (int) (width / density);

		// Get adaptive ad size and return for setting on the ad view.
		return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth);
	}
}
