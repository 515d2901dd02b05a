package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.util.MLADSLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the handlers of each network and runs the waterfall over them: after the main ad has
 * loaded, the handlers whose floor is above the main ad's CPM are tried one at a time from the
 * highest floor down, and the first that fills becomes minFloorAd.
 */
public class MLADSPBMaxFloorWaterfallManager {
    private final String logTag = getClass().getSimpleName();

    /**
     * The waterfall's ad while it is loaded or on screen. Cleared when it is dismissed.
     */
    public IMLADSMaxFloorAdHandler minFloorAd;

    private final Map<String, Class<? extends IMLADSMaxFloorAdHandler>> handlerImplementations = new HashMap<>();

    // Waterfall handlers, highest floor first, and the floor of each
    private final ArrayList<IMLADSMaxFloorAdHandler> waterfallHandlers = new ArrayList<>();
    private final Map<IMLADSMaxFloorAdHandler, Double> waterfallFloors = new HashMap<>();

    private boolean isWaterfallRunning;
    private int waterfallIndex;
    private double minFloor;
    private Activity activity;

    public interface MLADSPBMaxFloorWaterfallItemCallback {
        void onAdReceived(IMLADSMaxFloorAdHandler handler);

        void onAdPresented(IMLADSMaxFloorAdHandler handler);

        void onAdDismissed(IMLADSMaxFloorAdHandler handler);

        void onAdPaid(IMLADSMaxFloorAdHandler handler, long valueInMicros, String currencyCode, String adapterName);

        void onRewardUser(IMLADSMaxFloorAdHandler handler);
    }

    /**
     * Keeps the handler's class under its network id, so createHandler can make more of them.
     */
    public synchronized void registerHandlerImplementation(IMLADSMaxFloorAdHandler handler) {
        handlerImplementations.put(handler.getNetworkId(), handler.getClass());
    }

    /**
     * A new initialized handler of the network, or null for a network nothing registered.
     */
    public synchronized IMLADSMaxFloorAdHandler createHandler(String network, String adUnit, String amazonSlot) {
        Class<? extends IMLADSMaxFloorAdHandler> implementation = handlerImplementations.get(network);
        if (implementation == null) {
            return null;
        }

        try {
            IMLADSMaxFloorAdHandler handler = implementation.getDeclaredConstructor().newInstance();
            handler.initialize(adUnit, amazonSlot);
            return handler;
        } catch (ReflectiveOperationException e) {
            MLADSLog.d(logTag, "Can't create a handler for " + network + ": " + e);
            return null;
        }
    }

    /**
     * Makes one handler per item with a positive floor and an ad unit. Items of an unknown network
     * are left out.
     */
    public synchronized void addWaterfallItems(String network, ArrayList<MLADSWaterfallItem> items, MLADSPBMaxFloorWaterfallItemCallback itemCallback) {
        for (MLADSWaterfallItem item : items) {
            if (item == null || item.floorPrice <= 0 || item.adUnit == null || item.adUnit.isEmpty()) {
                continue;
            }

            IMLADSMaxFloorAdHandler handler = createHandler(network, item.adUnit, null);
            if (handler == null) {
                continue;
            }

            handler.registerCallback(new IMLADSMaxFloorHandlerCallback() {
                @Override
                public void onAdReceived(IMLADSMaxFloorAdHandler handler) {
                    if (onWaterfallAdReceived(handler)) {
                        itemCallback.onAdReceived(handler);
                    }
                }

                @Override
                public void onAdFailed(IMLADSMaxFloorAdHandler handler, String errorMessage) {
                    onWaterfallAdFailed(handler);
                }

                @Override
                public void onAdPresented(IMLADSMaxFloorAdHandler handler) {
                    itemCallback.onAdPresented(handler);
                }

                @Override
                public void onAdDismissed(IMLADSMaxFloorAdHandler handler) {
                    onWaterfallAdDismissed(handler);
                    itemCallback.onAdDismissed(handler);
                }

                @Override
                public void onAdPaid(IMLADSMaxFloorAdHandler handler, long valueInMicros, String currencyCode, String adapterName) {
                    itemCallback.onAdPaid(handler, valueInMicros, currencyCode, adapterName);
                }

                @Override
                public void onAdClicked(IMLADSMaxFloorAdHandler handler) {
                    // Clicks are not forwarded
                }

                @Override
                public void onRewardUser(IMLADSMaxFloorAdHandler handler) {
                    itemCallback.onRewardUser(handler);
                }
            });

            waterfallFloors.put(handler, item.floorPrice);
            waterfallHandlers.add(handler);
        }

        waterfallHandlers.sort((handler1, handler2) -> Double.compare(waterfallFloors.get(handler2), waterfallFloors.get(handler1)));
    }

    /**
     * Tries the handlers whose floor is above minFloor, from the highest floor down, until one
     * fills. Does nothing while a waterfall runs or while minFloorAd is loaded.
     */
    public synchronized void tryToStartWaterfall(Activity activity, double minFloor) {
        if (isWaterfallRunning || (minFloorAd != null && minFloorAd.isLoaded())) {
            return;
        }

        this.activity = activity;
        this.minFloor = minFloor;
        minFloorAd = null;
        waterfallIndex = 0;
        isWaterfallRunning = true;

        loadCurrentWaterfallIndex();
    }

    /**
     * Ends a run, destroys every handler's ad and clears minFloorAd. The handlers are kept, so a
     * later load can start a new waterfall.
     */
    public synchronized void destroy() {
        isWaterfallRunning = false;
        minFloorAd = null;

        for (IMLADSMaxFloorAdHandler handler : waterfallHandlers) {
            handler.destroy();
        }
    }

    // The run ends with no ad past the last handler or at the first floor not above minFloor.
    private void loadCurrentWaterfallIndex() {
        if (waterfallIndex >= waterfallHandlers.size()) {
            isWaterfallRunning = false;
            return;
        }

        IMLADSMaxFloorAdHandler handler = waterfallHandlers.get(waterfallIndex);
        double floor = waterfallFloors.get(handler);

        if (floor <= minFloor) {
            isWaterfallRunning = false;
            return;
        }

        handler.loadWithMinFloor(activity, floor);
    }

    private boolean isCurrentWaterfallHandler(IMLADSMaxFloorAdHandler handler) {
        return isWaterfallRunning && waterfallIndex < waterfallHandlers.size() && waterfallHandlers.get(waterfallIndex) == handler;
    }

    // The first fill ends the run and becomes minFloorAd. Returns whether the fill is passed on.
    private synchronized boolean onWaterfallAdReceived(IMLADSMaxFloorAdHandler handler) {
        if (isCurrentWaterfallHandler(handler)) {
            minFloorAd = handler;
            isWaterfallRunning = false;
        }

        return minFloorAd == handler;
    }

    private synchronized void onWaterfallAdFailed(IMLADSMaxFloorAdHandler handler) {
        if (isCurrentWaterfallHandler(handler)) {
            waterfallIndex++;
            loadCurrentWaterfallIndex();
        }
    }

    // A dismissed minFloorAd is cleared, so the next start runs again.
    private synchronized void onWaterfallAdDismissed(IMLADSMaxFloorAdHandler handler) {
        if (minFloorAd == handler) {
            minFloorAd = null;
        }
    }
}
