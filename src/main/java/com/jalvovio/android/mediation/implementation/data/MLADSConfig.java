package com.jalvovio.android.mediation.implementation.data;

import java.util.ArrayList;

/**
 * The ad units, Amazon slots and waterfalls the host hands to a mediation network. An empty ad
 * unit leaves that format out.
 */
public class MLADSConfig
{
    public String amazonAppId;

    public String bannerAdUnit;
    public String mrecAdUnit;
    public String interstitialAdUnit;
    public String rewardedAdUnit;

    public String amazonBannerSlot;
    public String amazonMrecSlot;
    public String amazonInterstitialSlot;
    public String amazonRewardedSlot;

    // Waterfalls, the lists start empty
    public ArrayList<MLADSWaterfallItem> bannerWaterfall         = new ArrayList<>();
    public ArrayList<MLADSWaterfallItem> mrecWaterfall           = new ArrayList<>();
    public ArrayList<MLADSWaterfallItem> interstitialWaterfall   = new ArrayList<>();
    public ArrayList<MLADSWaterfallItem> rewardedWaterfall       = new ArrayList<>();
    public int                           waterfallNumTries;
    public double                        waterfallUpliftPercentage;

    public ArrayList<MLADSWaterfallPerNetwork> interstitialWaterfallPerNetwork = new ArrayList<>();
    public ArrayList<MLADSWaterfallPerNetwork> rewardedWaterfallPerNetwork     = new ArrayList<>();
}
