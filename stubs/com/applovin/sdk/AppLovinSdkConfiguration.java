// Stand-in for the AppLovin MAX SDK's configuration, which can't be had here: the SDK hands one to
// its initialization listener, and nothing reads it.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration
{
}
