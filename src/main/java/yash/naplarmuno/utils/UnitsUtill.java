/*
 * Converts distances held as whole meters and formats them for display in metric or imperial
 * units. isMetric reads the "alarm_units" preference, where 0, also the default when it is unset,
 * means metric. Each formatter picks a unit by size and rounds to two decimals.
 */
package yash.naplarmuno.Utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class UnitsUtill {

    public static boolean areUnitsMetric = true;

    public static boolean isMetric(Context c) {
        SharedPreferences sharedPref = c.getSharedPreferences("naplarm_file", Context.MODE_PRIVATE);
        int unit = sharedPref.getInt("alarm_units", 0);
        return unit == 0;
    }

    public static int MilestoMeters(double miles) {
        // Divides by the miles-per-meter factor and rounds, so 1 mile gives 1609 meters.
        return (int) Math.round(miles / 0.00062137);
    }


    public static double MetersToMiles(double meters) {
        // Rounds to two decimals: 1609 m gives 0.99978, shown as 1.0.
        return Math.round(meters * 0.00062137 * 100) / 100.0;
    }

    public static int MetersToFeet(double meters) {
        return (int) Math.round(meters * 3.280839895);
    }

    public static String formatMetric(int meters) {
        double kms = Math.round((((double) meters) / 1000) * 100) / 100.0;
        String distance;
        if (meters >= 1000) {
            // Drops the ".0" on whole values: 2000 m shows "2 km", while 1234 m shows "1.23 km".
            distance = kms == (int) kms ? ((int) kms) + " km" : kms + " km";
        } else {
            distance = meters + " m";
        }
        return distance;
    }

    public static String formatImperial(int meters) {
        String distance;
        // 161 m is about a tenth of a mile; below it, feet are shown, so 100 m gives "328 ft".
        if (meters < 161) {
            distance = MetersToFeet(meters) + " ft";
        } else {
            distance = MetersToMiles(meters) + " mi";
        }
        return distance;
    }
}
