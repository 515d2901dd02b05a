/*
 * Contract for one network's ad handler: initialize with an ad unit, register a callback, load
 * with or without a minimum floor, then show. The getters describe the loaded ad.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall;

import android.app.Activity;

public interface IMLADSMaxFloorAdHandler {
    // Core functions
    void initialize(String adUnit, String amazonSlot);

    void registerCallback(IMLADSMaxFloorHandlerCallback callback);

    boolean show(Activity activity); // Returns false if not ready to show

    void load(Activity activity);

    void loadWithMinFloor(Activity activity, double minFloor);

    void destroy();

    //  Data
    boolean isLoaded();

    double getAdValue();

    double getCpmFloor();

    String getAdapterName();

    String getNetworkId();
}
