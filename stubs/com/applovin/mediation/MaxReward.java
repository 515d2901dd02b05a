// Stand-in for the AppLovin MAX SDK's reward, which can't be had here: the SDK hands one to the
// rewarded ad's listener, and nothing reads it.
package com.applovin.mediation;

public final class MaxReward
{
}
