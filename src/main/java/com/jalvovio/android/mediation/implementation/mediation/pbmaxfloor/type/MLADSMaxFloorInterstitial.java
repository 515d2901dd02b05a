/*
 * Presents a full-screen ad backed by one main handler plus a waterfall of extra handlers run by
 * MLADSPBMaxFloorWaterfallManager. The constructor registers two handler implementations with the
 * manager. The first load then creates the main ad, adds the main-network waterfall, and adds each
 * per-network waterfall. When the main ad is loaded, its CPM floor goes to tryToStartWaterfall,
 * and show prefers the manager's loaded minFloorAd over the main ad. Events from both the main
 * handler and the waterfall handlers are forwarded to the event listener.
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
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation.MLADSPBMaxFloorInterstitialHandlerAdmob;
import com.jalvovio.android.mediation.implementation.mediation.pbmaxfloor.type.waterfall.handlerimplementation.MLADSPBMaxFloorInterstitialHandlerApplovin;

import java.util.ArrayList;

/**
 * Holds the last usable Activity, because handler callbacks and the waterfall need one after load
 * returns.
 */
public class MLADSMaxFloorInterstitial implements IMLADSAdFullscreen {
    private final String logTag = getClass().getSimpleName();

    private String adUnit;
    private String amazonSlot;
    /**
     * Updated only with non-null activities from load or show; main-ad load callbacks post back to
     * the UI thread through it.
     */
    private Activity activity;
    private IMLADSEventListener eventListener;

    //main ad items
    private ArrayList<MLADSWaterfallItem> waterfall;
    private ArrayList<MLADSWaterfallPerNetwork> waterfallPerNetwork;
    /**
     * Null until the first load; after that createAds is not run again, even after destroy.
     */
    private IMLADSMaxFloorAdHandler mainAd;
    private MLADSPBMaxFloorWaterfallManager waterfallManager;

    public MLADSMaxFloorInterstitial(String adUnit, String amazonSlot,
                                     ArrayList<MLADSWaterfallItem> waterfall,
                                     ArrayList<MLADSWaterfallPerNetwork> waterfallPerNetwork){
        this.adUnit = adUnit;
        this.amazonSlot = amazonSlot;
        this.waterfall = waterfall;
        this.waterfallPerNetwork = waterfallPerNetwork;


        //registering waterfall handlers
        waterfallManager = new MLADSPBMaxFloorWaterfallManager();
        // Implementations must be registered before createHandler or addWaterfallItems can resolve
        // a network id to a handler.
        waterfallManager.registerHandlerImplementation(new MLADSPBMaxFloorInterstitialHandlerApplovin());
        waterfallManager.registerHandlerImplementation(new MLADSPBMaxFloorInterstitialHandlerAdmob());
    }

    @Override
    public void setEventListener(IMLADSEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void load(Activity activity) {

        // Creates the ads lazily on first load. If the manager returns no handler for the main
        // network, load exits silently without notifying the listener.
        if(mainAd == null) {
            createAds();
            if (mainAd == null) {
                return;
            }
        }

        // A null activity keeps the previously stored one.
        if(activity != null) {
            this.activity = activity;
        }

        if(!mainAd.isLoaded()) {
            // The result arrives through the registered callback, which reports didLoad and starts
            // the waterfall on the UI thread.
            mainAd.load(this.activity);
        } else {
            //Main ad already loaded. start the waterfall
            new Thread(() -> {
                if(eventListener != null) {
                    eventListener.didLoad(mainAd.getAdapterName(), (float) mainAd.getAdValue(), null);
                }
            }).start();
            waterfallManager.tryToStartWaterfall(this.activity, mainAd.getCpmFloor());
        }
    }

    @Override
    public boolean show(Activity activity) {
        if(activity == null) {
            return false;
        }
        this.activity = activity;

        // The main ad is the default choice; it is null before the first load.
        IMLADSMaxFloorAdHandler adHandlerToShow = mainAd;

        // A loaded minFloorAd takes precedence. Otherwise the main ad is shown, and before the
        // first load there is none.
        if((waterfallManager.minFloorAd != null) && waterfallManager.minFloorAd.isLoaded())
        {
            adHandlerToShow = waterfallManager.minFloorAd;
        }
        // Returns false when there is nothing to show or the chosen handler's show returns false.
        return adHandlerToShow != null && adHandlerToShow.show(activity);
    }

    @Override
    public void destroy() {
        // There is no main ad before the first load
        if (mainAd != null) {
            mainAd.destroy();
        }
        // Always non-null, because the constructor creates the manager.
        waterfallManager.destroy();
        activity = null;
    }

    /**
     * Ad handler events
     */
    private void onHandlerAdReceived(IMLADSMaxFloorAdHandler adHandler) {

        if(eventListener != null) {
            eventListener.didLoad(mainAd.getAdapterName(), (float)mainAd.getAdValue(), null);
        }
        waterfallManager.tryToStartWaterfall(activity, mainAd.getCpmFloor());
    }

    /**
     * Runs on the UI thread and forwards only the message; the waterfall is not started on
     * failure.
     */
    private void onHandlerAdFailedToLoad(IMLADSMaxFloorAdHandler adHandler, String errorMessage) {
        if(eventListener != null) {
            eventListener.didFailToLoad(errorMessage);
        }
    }

    /**
     * Create ads
     */
    private void createAds() {
        //main network implementation
        String mainNetwork = new MLADSPBMaxFloorInterstitialHandlerApplovin().getNetworkId();
        //main ad itself
        createMainAd(mainNetwork);
        //main network waterfall if available
        createMainNetworkWaterfall(mainNetwork);
        //other networks waterfall
        createOtherNetworksWaterfall();
    }

    /**
     * Uses the manager's registered implementation for mainNetwork; a null result leaves mainAd
     * null, which load treats as nothing to do.
     */
    private void createMainAd(String mainNetwork) {
        mainAd = waterfallManager.createHandler(mainNetwork, adUnit, amazonSlot);
        if(mainAd != null) {
            mainAd.registerCallback(new IMLADSMaxFloorHandlerCallback() {
                @Override
                public void onAdReceived(IMLADSMaxFloorAdHandler adHandler) {
                    // Load success and failure hop to the UI thread through the stored activity,
                    // while presentation, dismissal and revenue events go out on new threads.
                    activity.runOnUiThread(() -> {
                        onHandlerAdReceived(adHandler);
                    });
                }

                @Override
                public void onAdFailed(IMLADSMaxFloorAdHandler adHandler, String errorMessage) {
                    activity.runOnUiThread(() -> {
                        onHandlerAdFailedToLoad(adHandler, errorMessage);
                    });
                }

                @Override
                public void onAdPresented(IMLADSMaxFloorAdHandler adHandler) {
                    new Thread(() -> {
                        if(eventListener != null) {
                            eventListener.willPresent();
                        }
                    }).start();
                }

                @Override
                public void onAdDismissed(IMLADSMaxFloorAdHandler adHandler) {
                    new Thread(() -> {
                        if(eventListener != null) {
                            // True marks a full-screen dismissal; the banner and MREC views pass
                            // false.
                            eventListener.didDismiss(true);
                        }
                    }).start();
                }

                @Override
                public void onAdPaid(IMLADSMaxFloorAdHandler handler, long adValue, String currencyCode, String networkName) {

                    new Thread(() -> {
                        if(eventListener != null) {
                            // The handler already supplies a long value and currency, so no
                            // conversion happens here.
                            eventListener.onPaidEvent(adValue,currencyCode,networkName);
                        }
                    }).start();
                }

                @Override
                public void onAdClicked(IMLADSMaxFloorAdHandler handler) {
                    //not used
                }

                @Override
                public void onRewardUser(IMLADSMaxFloorAdHandler handler) {
                    //not used
                }
            });
        }
    }

    /**
     * The flat waterfall list belongs to the main network; the step is skipped when the network id
     * is empty or the list is null.
     */
    private void createMainNetworkWaterfall(String mainNetwork) {
        if((mainNetwork != null) && !mainNetwork.isEmpty() && (waterfall != null)) {
            createWaterfallItems(mainNetwork, waterfall);
        }
    }

    private void createOtherNetworksWaterfall() {
        // Each entry with an empty network id or a null waterfall is skipped; the others are added
        // in list order.
        for(MLADSWaterfallPerNetwork itemPerNetwork : waterfallPerNetwork) {
            if((itemPerNetwork.network != null) && !itemPerNetwork.network.isEmpty() && (itemPerNetwork.waterfall != null)) {
                createWaterfallItems(itemPerNetwork.network, itemPerNetwork.waterfall);
            }
        }
    }

    /**
     * Every item of the given network is added to the manager with one callback that only forwards
     * events to the listener. Unlike the main ad, a waterfall item loading does not start anything
     * further.
     */
    private void createWaterfallItems(String network, ArrayList<MLADSWaterfallItem> items){
        waterfallManager.addWaterfallItems(network, items, new MLADSPBMaxFloorWaterfallManager.MLADSPBMaxFloorWaterfallItemCallback() {
            @Override
            public void onAdReceived(IMLADSMaxFloorAdHandler adHandler) {
                new Thread(() -> {
                    if(eventListener != null) {
                        // Reports the waterfall handler's own adapter name and value, not the main
                        // ad's.
                        eventListener.didLoad(adHandler.getAdapterName(), (float)adHandler.getAdValue(), null);
                    }
                }).start();
            }

            @Override
            public void onAdPresented(IMLADSMaxFloorAdHandler adHandler) {
                new Thread(() -> {
                    if(eventListener != null) {
                        eventListener.willPresent();
                    }
                }).start();
            }

            @Override
            public void onAdDismissed(IMLADSMaxFloorAdHandler adHandler) {
                new Thread(() -> {
                    if(eventListener != null) {
                        eventListener.didDismiss(true);
                    }
                }).start();
            }

            @Override
            public void onAdPaid(IMLADSMaxFloorAdHandler handler, long adValue, String currencyCode, String networkName) {

                new Thread(() -> {
                    if(eventListener != null) {
                        eventListener.onPaidEvent(adValue,currencyCode,networkName);
                    }
                }).start();
            }

            @Override
            public void onRewardUser(IMLADSMaxFloorAdHandler handler) {
                //not used
            }
        });
    }
}
