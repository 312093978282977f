package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import yash.naplarmuno.R;

/**
 * Small helpers shared by the screens: app languages, permissions, sizes and the keyboard.
 */
public final class AppUtils {

    /**
     * Languages the app offers. Entry 0 stands for "follow the system language" and is never
     * passed to the locale list; the others are language tags.
     */
    public static final String[] LANGUAGE_CODES = {"default", "en", "es", "hu", "nl", "th", "tr"};

    public static final String[] lng_codes = LANGUAGE_CODES;

    /**
     * Names for LANGUAGE_CODES, in the same order, each language named in itself.
     */
    public static String[] getLanguageNames(Context context) {
        String[] names = new String[LANGUAGE_CODES.length];
        names[0] = context.getString(R.string.language_system_default);
        for (int i = 1; i < LANGUAGE_CODES.length; i++) {
            Locale locale = new Locale(LANGUAGE_CODES[i]);
            String name = locale.getDisplayLanguage(locale);
            names[i] = name.substring(0, 1).toUpperCase(locale) + name.substring(1);
        }
        return names;
    }

    /**
     * True when fine location is granted and, from API 33, notifications too.
     */
    public static boolean hasRequiredPermissions(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isBatteryOptimizationIgnored(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    public static int dpToPx(float dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static void hideKeyboard(Context context, Activity activity) {
        if (activity != null && activity.getCurrentFocus() != null) {
            hideKeyboardForView(context, activity.getCurrentFocus());
        }
    }

    public static void hideKeyboardForView(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
