/*
 * Wraps a rewarded ad behind IMLADSAdFullscreen by pairing one main ad handler with waterfalls of
 * backup handlers held by MLADSPBMaxFloorWaterfallManager. The first load builds the main handler
 * for the network id that MLADSPBMaxFloorRewardedHandlerApplovin reports, then passes the
 * configured waterfall lists to the manager. When the main ad has loaded, its CPM floor goes to
 * the manager to start the waterfall. show() prefers the manager's loaded minFloorAd over the main
 * ad. Most handler events reach the event listener on new threads, but main-ad load results go
 * through the stored activity's UI thread, so the activity field must be set before they arrive.
 */
package com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSAdFullscreen;
import com.jalvovio.android.mediation.implementation.api.IMLADSEventListener;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallItem;
import com.jalvovio.android.mediation.implementation.data.MLADSWaterfallPerNetwork;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorAdHandler;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.IMLADSMaxFloorHandlerCallback;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.MLADSPBMaxFloorWaterfallManager;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation.MLADSPBMaxFloorRewardedHandlerAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation.MLADSPBMaxFloorRewardedHandlerApplovin;

import java.util.ArrayList;

/**
 * Implementation of MaxFloor Logic - Rewarded version
 */
public class MLADSMaxFloorRewarded implements IMLADSAdFullscreen {
    private final String logTag;
    private String adUnit;
    private String amazonSlot;
    private ArrayList<MLADSWaterfallItem> waterfall;
    /**
     * Waterfall lists for networks other than the main one. createOtherNetworksWaterfall iterates
     * it without a null check, so it must be non-null by the first load.
     */
    private ArrayList<MLADSWaterfallPerNetwork> waterfallPerNetwork;
    /**
     * Created lazily on the first load, then kept. Null means nothing could be built for the main
     * network. Also read by show(), which finds no ad before the first load.
     */
    private IMLADSMaxFloorAdHandler mainAd;
    /**
     * Built in the constructor. createHandler and addWaterfallItems later look up the handler
     * implementations registered there by network id.
     */
    private MLADSPBMaxFloorWaterfallManager waterfallManager;
    private IMLADSEventListener eventListener;
    private Activity activity;

    /**
     * Stores the configuration only. No handler is built until the first load.
     */
    public MLADSMaxFloorRewarded(String adUnit, String amazonSlot, ArrayList<MLADSWaterfallItem> waterfall, ArrayList<MLADSWaterfallPerNetwork> waterfallPerNetwork) {
        logTag = getClass().getSimpleName();

        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
        this.waterfall = waterfall;
        this.waterfallPerNetwork = waterfallPerNetwork;

        // Both implementations are registered before any load, because createAds asks the manager
        // for handlers by network id.
        waterfallManager = new MLADSPBMaxFloorWaterfallManager();
        waterfallManager.registerHandlerImplementation(new MLADSPBMaxFloorRewardedHandlerApplovin());
        waterfallManager.registerHandlerImplementation(new MLADSPBMaxFloorRewardedHandlerAdmob());
    }

    @Override
    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void load(Activity activity) {
        // Lazy creation. If no main handler can be built, load returns without calling
        // didFailToLoad, and each later load runs createAds again.
        if (mainAd == null) {
            createAds();
            if (mainAd == null) {
                return;
            }
        }
        // A null argument keeps the activity stored by an earlier load or show.
        if (activity != null) {
            this.activity = activity;
        }
        // The result of a new load arrives through the callback registered in createMainAd.
        if (!mainAd.isLoaded()) {
            mainAd.load(this.activity);
        } else {
            // The ad is already loaded, so didLoad is reported at once and the waterfall is
            // restarted with the current floor, as onMainHandlerAdReceived would do.
            new Thread(() -> {
                if (eventListener != null) {
                    eventListener.didLoad(mainAd.getAdapterName(), (float) mainAd.getAdValue(), null);
                }
            }).start();

            waterfallManager.tryToStartWaterfall(this.activity, mainAd.getCpmFloor());
        }
    }

    @Override
    public boolean show(Activity activity) {
        // Returns false without replacing the stored activity.
        if (activity == null) {
            return false;
        }

        this.activity = activity;
        // The waterfall's minFloorAd, when loaded, takes priority over the main ad. Before the
        // first load there is no main ad.
        IMLADSMaxFloorAdHandler adToShow = mainAd;
        if (waterfallManager.minFloorAd != null && waterfallManager.minFloorAd.isLoaded()) {
            adToShow = waterfallManager.minFloorAd;
        }

        // Returns false when neither ad exists; otherwise returns whatever the chosen handler's
        // show returns.
        return adToShow != null && adToShow.show(activity);
    }

    @Override
    public void destroy() {
        // There is no main ad before the first load
        if (mainAd != null) {
            mainAd.destroy();
        }
        // mainAd stays non-null, so a later load reuses the same handler instead of calling
        // createAds.
        waterfallManager.destroy();
        activity = null;
    }

    /**
     * Runs on the UI thread. It reads mainAd rather than the handler argument; they are the same
     * object, since this callback is registered only on mainAd.
     */
    private void onMainHandlerAdReceived(IMLADSMaxFloorAdHandler handler) {
        if (eventListener != null) {
            eventListener.didLoad(mainAd.getAdapterName(), (float) mainAd.getAdValue(), null);
        }

        waterfallManager.tryToStartWaterfall(activity, mainAd.getCpmFloor());
    }

    /**
     * A main-ad failure only notifies the listener. The waterfall is not started.
     */
    private void onMainHandlerAdFailedToLoad(IMLADSMaxFloorAdHandler handler, String errorMessage) {
        if (eventListener != null) {
            eventListener.didFailToLoad(errorMessage);
        }
    }

    /**
     * Order matters: the main ad first, then the main network's waterfall from the waterfall
     * field, then each other network's list.
     */
    private void createAds() {
        // Creates all ads
        String mainNetworkName = new MLADSPBMaxFloorRewardedHandlerApplovin().getNetworkId();

        // Create Main Ad
        createMainAd(mainNetworkName);

        // Creates main network waterfall
        createMainNetworkWaterfall(mainNetworkName);

        // Creates others networks waterfall
        createOtherNetworksWaterfall();
    }

    private void createMainAd(String mainNetworkName) {
        mainAd = waterfallManager.createHandler(mainNetworkName, adUnit, amazonSlot);

        if (mainAd != null) {
            // Load results are moved to the UI thread through the stored activity. Presentation,
            // dismissal, reward and paid events reach the listener on new threads, and clicks are
            // ignored.
            mainAd.registerCallback(new IMLADSMaxFloorHandlerCallback() {
                @Override
                public void onAdReceived(IMLADSMaxFloorAdHandler handler) {
                    activity.runOnUiThread(() -> onMainHandlerAdReceived(handler));
                }

                @Override
                public void onAdFailed(IMLADSMaxFloorAdHandler handler, String errorMessage) {
                    activity.runOnUiThread(() -> onMainHandlerAdFailedToLoad(handler, errorMessage));
                }

                @Override
                public void onAdPresented(IMLADSMaxFloorAdHandler handler) {
                    new Thread(() -> {
                        if (eventListener != null) {
                            eventListener.willPresent();
                        }
                    }).start();
                }

                @Override
                public void onAdDismissed(IMLADSMaxFloorAdHandler handler) {
                    new Thread(() -> {
                        if (eventListener != null) {
                            eventListener.didDismiss(true);
                        }
                    }).start();
                }

                @Override
                public void onRewardUser(IMLADSMaxFloorAdHandler handler) {
                    new Thread(() -> {
                        if (eventListener != null) {
                            eventListener.didRewardUser();
                        }
                    }).start();
                }

                @Override
                public void onAdClicked(IMLADSMaxFloorAdHandler handler) {

                }

                @Override
                public void onAdPaid(IMLADSMaxFloorAdHandler handler, long valueInMicros, String currencyCode, String adapterName) {
                    new Thread(() -> {
                        if (eventListener != null) {
                            eventListener.onPaidEvent(valueInMicros, currencyCode, adapterName);
                        }
                    }).start();
                }
            });
        }
    }

    private void createMainNetworkWaterfall(String mainNetworkName) {
        // Nothing is added when the name is null or empty, or when the waterfall field is null.
        if (mainNetworkName != null && !mainNetworkName.isEmpty()) {
            if (waterfall != null) {
                createWaterfallItems(mainNetworkName, waterfall);
            }
        }
    }

    private void createOtherNetworksWaterfall() {
        // Entries with a null or empty network name, or with a null list, are skipped.
        for (MLADSWaterfallPerNetwork itemPerNetwork : waterfallPerNetwork) {
            if (itemPerNetwork.network != null && !itemPerNetwork.network.isEmpty() && itemPerNetwork.waterfall != null) {
                createWaterfallItems(itemPerNetwork.network, itemPerNetwork.waterfall);
            }
        }
    }

    /**
     * Each waterfall item reports didLoad with its own adapter name and value. The listener may
     * therefore get didLoad from the main ad and again from waterfall items. Dismissal always
     * reports true.
     */
    private void createWaterfallItems(String networkName, ArrayList<MLADSWaterfallItem> waterfall) {
        waterfallManager.addWaterfallItems(networkName, waterfall, new MLADSPBMaxFloorWaterfallManager.MLADSPBMaxFloorWaterfallItemCallback() {
            @Override
            public void onAdReceived(IMLADSMaxFloorAdHandler handler) {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.didLoad(handler.getAdapterName(), (float) handler.getAdValue(), null);
                    }
                }).start();
            }

            @Override
            public void onAdPresented(IMLADSMaxFloorAdHandler handler) {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.willPresent();
                    }
                }).start();
            }

            @Override
            public void onAdDismissed(IMLADSMaxFloorAdHandler handler) {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.didDismiss(true);
                    }
                }).start();
            }

            @Override
            public void onRewardUser(IMLADSMaxFloorAdHandler handler) {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.didRewardUser();
                    }
                }).start();
            }

            @Override
            public void onAdPaid(IMLADSMaxFloorAdHandler handler, long valueInMicros, String currencyCode, String adapterName) {
                new Thread(() -> {
                    if (eventListener != null) {
                        eventListener.onPaidEvent(valueInMicros, currencyCode, adapterName);
                    }
                }).start();
            }
        });
    }

}
