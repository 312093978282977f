// Stand-in for com.google.firebase.FirebaseApp (Firebase core): the running application, which
// the other Firebase stand-ins use as their context.
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp instance;
    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp getInstance() {
        Context current = currentApplication();
        if (instance == null || instance.context != current) instance = new FirebaseApp(current);
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    // The real library is started by a content provider with the application context; the
    // stand-in asks the framework for the running application instead.
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process", e);
        }
    }
}
