package com.jalvovio.android.mediation.implementation;

import android.app.Activity;

import com.jalvovio.android.mediation.implementation.api.IMLADSMediationNetwork;
import com.jalvovio.android.mediation.implementation.data.MLADSConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The registry of mediation networks. Each network registers its class under its name, and the
 * host starts one of them by that name.
 */
public class MLADSMediation
{
    public static final MLADSMediation INSTANCE = new MLADSMediation();

    private final String logTag = getClass().getSimpleName();

    private final Map<String, Class<? extends IMLADSMediationNetwork>> implementations = new ConcurrentHashMap<>();

    /**
     * The network started last. The host hands its ads to the wrappers.
     */
    public IMLADSMediationNetwork currentNetwork;

    public void registerMediationImplementation(Class<? extends IMLADSMediationNetwork> implementation, String name)
    {
        implementations.put(name, implementation);
    }

    /**
     * Makes the network registered under this name, keeps it as the current network and starts
     * it. A name that nothing registered reaches errorCB, on a new thread.
     */
    public void initialize(String name, Activity activity, MLADSConfig config, Consumer<Void> successCB, Consumer<String> errorCB)
    {
        Class<? extends IMLADSMediationNetwork> implementation = name == null ? null : implementations.get(name);

        if (implementation == null)
        {
            new Thread(() -> errorCB.accept("No mediation network is registered under the name " + name)).start();
            return;
        }

        try
        {
            currentNetwork = implementation.getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException ex)
        {
            new Thread(() -> errorCB.accept("Can't create the mediation network " + name + ": " + ex)).start();
            return;
        }

        currentNetwork.initialize(activity, config, successCB, errorCB);
    }
}
