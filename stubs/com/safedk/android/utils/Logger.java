// Stand-in for com.safedk.android.utils.Logger (instrumentation a build tool injected; no
// library behind it): logs only.
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
