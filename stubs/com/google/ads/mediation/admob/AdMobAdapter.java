// Stand-in for the Google Mobile Ads SDK's own adapter, which can't be had here: requests key
// AdMob's extras (such as the price floor) by this class, and filled ads name it.
package com.google.ads.mediation.admob;

public class AdMobAdapter
{
}
