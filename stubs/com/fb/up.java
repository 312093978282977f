// Stand-in for com.fb.up (instrumentation a build tool injected; no library behind it): logs only.
package com.fb;

import android.app.Activity;
import android.util.Log;

public final class up {
    private up() {
    }

    public static void process(Activity activity) {
        Log.d("up", "process " + activity.getClass().getName());
    }
}
