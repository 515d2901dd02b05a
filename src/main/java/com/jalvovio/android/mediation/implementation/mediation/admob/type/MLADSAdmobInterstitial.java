/*
 * Manages one AdMob interstitial at a time for the IMLADSAdFullscreen interface, optionally adding
 * an Amazon bid bundle to the request. load starts a request only when no ad is held and none is
 * in flight; the loaded ad is kept until it is shown and dismissed, fails to show, or destroy
 * runs, and clearing it is what lets the next load fetch a fresh one. Listener events are
 * delivered on new background threads, and the adapter name read once at load time is reused for
 * later load and paid events.
 */
package com.jalvovio.android.mediation.implementation.mediation.admob.type;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.DTBAdUtil;
import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class MLADSAdmobInterstitial implements IMLADSAdFullscreen
{
	private final String logTag = this.getClass().getSimpleName();

	private String                 adUnit;
	private String                 amazonSlot;
	/**
	 * Non-null means a loaded ad that has not yet been dismissed or failed to show.
	 */
	private InterstitialAd         interstitialAd;
	private IMLADSEventListener    eventListener;
	/**
	 * Guards against starting a second request while one is pending; cleared in both load
	 * callbacks.
	 */
	private boolean                isLoading;
	/**
	 * Empty string when the ad's response info is unavailable.
	 */
	private               String   lastLoadedAdapterName;

	public MLADSAdmobInterstitial(String adUnit, String amazonSlot)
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
	public void destroy()
	{
		if (interstitialAd != null)
		{
			// Callbacks are detached before the reference is dropped so a released ad can no
			// longer report events here.
			interstitialAd.setOnPaidEventListener(null);
			interstitialAd.setFullScreenContentCallback(null);
			interstitialAd = null;
		}
	}

	@Override
	public void load(Activity activity)
	{
		// A second load while an ad is already held does not fetch again.
		if (interstitialAd == null)
		{
			if (amazonSlot != null && !amazonSlot.isEmpty())
			{
				Bundle requestBundle = DTBAdUtil.createAdMobInterstitialRequestBundle(amazonSlot);
				AdRequest adRequest  = new AdRequest.Builder().addNetworkExtrasBundle(APSAdMobCustomEvent.class, requestBundle).build();
				loadWithRequest(activity, adRequest);
			}
			else
			{
				AdRequest adRequest = new AdRequest.Builder().build();
				loadWithRequest(activity, adRequest);
			}
		}
		else
		{
			new Thread(() ->
			{
				if (eventListener != null)
				{
					// The held ad is re-reported as loaded with the adapter name from its original
					// load.
					eventListener.didLoad(lastLoadedAdapterName, 0.0f, null);
				}
			}).start();
		}
	}

	@Override
	public boolean show(Activity activity)
	{
		if (interstitialAd != null)
		{
			// destroy or a dismissal may clear the ad before the posted show runs
			activity.runOnUiThread(() -> { if (interstitialAd != null) interstitialAd.show(activity); });
			// True only means an ad was held when called; the posted show may still find it
			// cleared.
			return true;
		}

		return false;
	}

	private void loadWithRequest(Activity activity, AdRequest adRequest)
	{
		// A duplicate load while a request is in flight is dropped without any callback.
		if (isLoading)
		{
			return;
		}

		isLoading = true;

		InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback()
		{
			@Override
			public void onAdFailedToLoad(LoadAdError adError)
			{
				isLoading = false;

				new Thread(() ->
				{
					if (eventListener != null)
					{
						eventListener.didFailToLoad(adError.getMessage());
					}
				}).start();
			}

			@Override
			public void onAdLoaded(InterstitialAd interstitialAd)
			{
				isLoading = false;
				// The field is set before getResponseInfo runs, because that method reads the
				// field rather than the callback's argument.
				MLADSAdmobInterstitial.this.interstitialAd = interstitialAd;

				lastLoadedAdapterName = "";
				ResponseInfo responseInfo = getResponseInfo(activity);
				if (responseInfo != null)
				{
					lastLoadedAdapterName = responseInfo.getMediationAdapterClassName();
				}

				// Callbacks are attached only once the ad is stored, so show never displays an ad
				// without them.
				MLADSAdmobInterstitial.this.interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
				MLADSAdmobInterstitial.this.interstitialAd.setOnPaidEventListener(adValue -> new Thread(() ->
						{
							if (eventListener != null)
							{
								eventListener.onPaidEvent(adValue.getValueMicros(), adValue.getCurrencyCode(), lastLoadedAdapterName);
							}
						}).start()
				);

				new Thread(() ->
				{
					if (eventListener != null)
					{
						eventListener.didLoad(lastLoadedAdapterName, 0.0f, null);
					}
				}).start();
			}
		};

		InterstitialAd.load(activity, adUnit, adRequest, adLoadCallback);
	}

	// Reads the ad's ResponseInfo on the UI thread and waits for the result.
	public ResponseInfo getResponseInfo(Activity activity)
	{
		FutureTask<ResponseInfo> futureTask = new FutureTask<>(new Callable<ResponseInfo>()
		{
			@Override
			public ResponseInfo call()
			{
				return interstitialAd.getResponseInfo();
			}
		});

		// runOnUiThread runs the task at once when already on the UI thread; otherwise it is
		// posted and get below blocks until it has run.
		activity.runOnUiThread(futureTask);
		ResponseInfo result = null;

		try
		{
			// Interruption or a thrown exception leaves the result null, which the caller turns
			// into an empty adapter name.
			result = futureTask.get();
		}
		catch (InterruptedException | ExecutionException e)
		{
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * One shared callback instance serves every ad this object loads.
	 */
	final private FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback()
	{
		@Override
		public void onAdFailedToShowFullScreenContent(AdError adError)
		{
			// Dropping the ad after a failed show lets the next load request a new one instead of
			// re-reporting this one.
			MLADSAdmobInterstitial.this.interstitialAd = null;

			new Thread(() ->
			{
				if (eventListener != null)
				{
					eventListener.didDismiss(false);
				}
			}).start();
		}

		@Override
		public void onAdShowedFullScreenContent()
		{
			new Thread(() ->
			{
				if (eventListener != null)
				{
					eventListener.willPresent();
				}
			}).start();
		}

		@Override
		public void onAdDismissedFullScreenContent()
		{
			// The ad is single-use, so it is released once dismissed and the listener is told the
			// dismissal completed.
			MLADSAdmobInterstitial.this.interstitialAd = null;

			new Thread(() ->
			{
				if (eventListener != null)
				{
					eventListener.didDismiss(true);
				}
			}).start();
		}

		@Override
		public void onAdImpression()
		{
		}

		@Override
		public void onAdClicked()
		{
		}
	};
}
