// Stand-in for the Google Mobile Ads SDK's ResponseInfo, which can't be had here: tells which
// adapter filled an ad, always AdMob's own here.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

public class ResponseInfo
{
	public String getMediationAdapterClassName()
	{
		return AdMobAdapter.class.getName();
	}
}
