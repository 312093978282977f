package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import yash.naplarmuno.R;

/**
 * Theme choice and Pro mode, kept in "naplarm_file" beside the keys of the older ProUtil
 * ("proMode", "isDarkTheme"), so older and newer screens read the same state.
 * Theme choices: 0 = khaki, 1 = shadow, 2 = follow the system. Only khaki is offered without Pro.
 */
public final class ThemeUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
    }

    public static boolean isSystemDarkMode(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * The stored choice takes effect only while Pro is on, as ProUtil's dark theme did.
     */
    public static int getThemeChoice(Context context) {
        if (!isProModeEnabled(context)) {
            return 0;
        }
        return prefs(context).getInt("theme_choice", 0);
    }

    /**
     * Stores the choice; the caller recreates the activity, whose onCreate applies it.
     */
    public static void applyThemeChoice(Activity activity, int choice) {
        prefs(activity).edit()
                .putInt("theme_choice", choice)
                .putBoolean("isDarkTheme", choice == 1)
                .commit();
    }

    /**
     * Carries the older dark-theme flag over to the theme choice, once. Pro mode is not touched.
     */
    public static void migrateDarkThemePreference(Context context) {
        SharedPreferences sharedPref = prefs(context);
        if (sharedPref.contains("isDarkTheme") && !sharedPref.contains("theme_choice")) {
            sharedPref.edit().putInt("theme_choice", sharedPref.getBoolean("isDarkTheme", false) ? 1 : 0).commit();
        }
    }

    public static void setThemeEnabled(Context context, boolean enabled) {
        prefs(context).edit()
                .putInt("theme_choice", enabled ? 1 : 0)
                .putBoolean("isDarkTheme", enabled)
                .commit();
    }

    public static boolean isProModeEnabled(Context context) {
        return prefs(context).getBoolean("proMode", false);
    }

    /**
     * As ProUtil.enablePro: enabling also sets "showPopup", which the track screen reads once.
     */
    public static void setProMode(Context context, boolean enable) {
        SharedPreferences.Editor editor = prefs(context).edit();
        editor.putBoolean("proMode", enable);
        if (enable) {
            editor.putBoolean("showPopup", true);
        }
        editor.commit();
    }

    public static boolean isIconThemeEnabled(Context context) {
        return prefs(context).getBoolean("iconTheme", false);
    }

    public static void setIconThemeEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("iconTheme", enabled).commit();
    }

    /**
     * Tells the user that a purchase is pending.
     */
    public static void showInfoDialog(Activity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setMessage(R.string.pending_purchase)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
