// Stand-in for com.applovin.mediation.MaxAdFormat (AppLovin MAX SDK): the banner format and its
// adaptive size in dp (50 high, 90 on tablets).
package com.applovin.mediation;

import android.content.Context;

import com.applovin.sdk.AppLovinSdkUtils;

public final class MaxAdFormat {
    public static final MaxAdFormat BANNER = new MaxAdFormat();

    private MaxAdFormat() {
    }

    public AppLovinSdkUtils.Size getAdaptiveSize(Context context) {
        android.content.res.Configuration config = context.getResources().getConfiguration();
        boolean tablet = config.smallestScreenWidthDp >= 600;
        return new AppLovinSdkUtils.Size(config.screenWidthDp, tablet ? 90 : 50);
    }
}
