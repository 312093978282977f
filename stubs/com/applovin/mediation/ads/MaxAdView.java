// Stand-in for com.applovin.mediation.ads.MaxAdView (AppLovin MAX SDK, ads): an empty banner
// view; loadAd never fills and reports onAdLoadFailed on the main looper.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdViewAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {
    private final String adUnitId;
    private final Map<String, Object> extras = new HashMap<>();
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extras.put(key, value);
    }

    public void setLocalExtraParameter(String key, Object value) {
        extras.put(key, value);
    }

    /**
     * Never requests an ad: each call ends in a no-fill failure on the main looper, unlike MAX,
     * which fetches an ad to show.
     */
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoadFailed(adUnitId, new NoFill());
        });
    }
}
