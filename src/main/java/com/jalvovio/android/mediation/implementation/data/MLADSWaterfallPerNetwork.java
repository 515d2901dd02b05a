package com.jalvovio.android.mediation.implementation.data;

import java.util.ArrayList;

/**
 * The waterfall of one network, named by its handler's network id (such as "admob").
 */
public class MLADSWaterfallPerNetwork
{
    public String                           network;
    public ArrayList<MLADSWaterfallItem>    waterfall;
}
