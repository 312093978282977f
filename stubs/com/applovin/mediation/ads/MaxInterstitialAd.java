// Stand-in for com.applovin.mediation.ads.MaxInterstitialAd (AppLovin MAX SDK, ads): never
// ready; loadAd reports onAdLoadFailed on the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd {
    private final String adUnitId;
    private MaxAdListener listener;

    public MaxInterstitialAd(String adUnitId, Activity activity) {
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new NoFill());
        });
    }

    /**
     * Always false here, so showAd only logs a warning; a real interstitial becomes ready after a
     * successful load.
     */
    public boolean isReady() {
        return false;
    }

    public void showAd() {
        Log.w("MaxInterstitialAd", "showAd called while no ad is ready");
    }
}
