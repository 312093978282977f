package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Unit handling for distances, on the same "alarm_units" preference as UnitsUtill: 0 (or
 * missing) is metric, any other value imperial. Distances are passed in metres.
 */
public final class DistanceUtils {

    public static boolean usesMetricUnits(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        return sharedPref.getInt("alarm_units", 0) == 0;
    }

    public static boolean usesMetric(Context context) {
        return usesMetricUnits(context);
    }

    public static boolean usesImperialUnits(Context context) {
        return !usesMetricUnits(context);
    }

    public static int milesToMeters(double miles) {
        return (int) Math.round(miles / 0.00062137);
    }

    public static double metersToMiles(double meters) {
        return Math.round(meters * 0.00062137 * 100) / 100.0;
    }

    /**
     * "750 m" below 1000 m, else kilometres with up to two decimals: "2 km", "1.5 km".
     */
    public static String formatDistanceMetric(int meters, Context context) {
        double kms = Math.round((((double) meters) / 1000) * 100) / 100.0;
        if (meters >= 1000) {
            return kms == (int) kms ? ((int) kms) + " km" : kms + " km";
        }
        return meters + " m";
    }

    /**
     * Feet below 161 m (about 0.1 mi), else miles with up to two decimals.
     */
    public static String formatDistanceImperial(int meters) {
        if (meters < 161) {
            return Math.round(meters * 3.280839895) + " ft";
        }
        return metersToMiles(meters) + " mi";
    }
}
