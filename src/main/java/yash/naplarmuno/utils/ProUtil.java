/*
 * Stores and reads the pro-mode and dark-theme flags in the private "naplarm_file" shared
 * preferences. The dark-theme check reports true only while pro mode is on, so turning pro off
 * hides the stored theme choice without clearing it. Every write uses commit, which saves
 * synchronously before returning.
 */
package yash.naplarmuno.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static class to handle "Pro" status of the app.
 */

public final class ProUtil {

    /**
     * Returns the stored dark-theme choice only while pro mode is on; otherwise it returns false
     * whatever value is stored.
     */
    public static boolean isDarkThemeEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        if (isProEnabled(context)) {
            return sharedPref.getBoolean("isDarkTheme", false);
        } else {
            return false;
        }
    }

    public static void changeToDarkTheme(Context context, boolean isE) {
        SharedPreferences sharedPref = context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("isDarkTheme", isE);
        // commit blocks until the value is written, so a read made right after sees the new value.
        editor.commit();
    }

    /**
     * Updating pro status for the app.
     */
    public static void enablePro(Context context, boolean enable) {
        SharedPreferences sharedPref = context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("proMode", enable);
        // Disabling pro leaves any existing showPopup value untouched.
        if (enable) {
            editor.putBoolean("showPopup", enable);
        }

        editor.commit();
    }

    public static boolean isProEnabled(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        return sharedPref.getBoolean("proMode", false);
    }

}
