// Stand-in for the Amazon adapter of AdMob, which can't be had here: AdMob requests key the Amazon
// extras by this class.
package com.amazon.admob_adapter;

public class APSAdMobCustomEvent
{
}
