// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK).
package com.google.android.gms.ads;

import android.content.Context;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Always false here, unlike the real method, which checks the device.
     */
    public boolean isTestDevice(Context context) {
        return false;
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
