package com.jalvovio.android.mediation.implementation.data;

/**
 * One ad unit of a waterfall and its price floor, a CPM in USD.
 */
public class MLADSWaterfallItem
{
    public String adUnit;
    public double floorPrice;
}
