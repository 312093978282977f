// Stand-in for com.applovin.sdk.AppLovinSdkConfiguration (AppLovin MAX SDK): what initialisation
// reports; nothing is read from it.
package com.applovin.sdk;

public final class AppLovinSdkConfiguration {
    AppLovinSdkConfiguration() {
    }
}
