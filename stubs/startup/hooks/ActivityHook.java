// Stand-in for startup.hooks.ActivityHook (instrumentation a build tool injected; no library
// behind it): logs only.
package startup.hooks;

import android.app.Activity;
import android.util.Log;

public final class ActivityHook {
    private ActivityHook() {
    }

    public static void attach(Activity activity) {
        Log.d("ActivityHook", "attach " + activity.getClass().getName());
    }
}
