// Stand-in for com.google.android.gms.location.FusedLocationProviderClient (play-services-location,
// a device): fixes come from Android's LocationManager, from the GPS provider and, unless only
// high accuracy is asked for, the network provider, and reach the callback on the given looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    /** One listener per callback, as the real client keeps one request per callback. */
    private static final Map<LocationCallback, LocationListener> LISTENERS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    private final LocationManager locationManager;

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<Location> getLastLocation() {
        try {
            Location best = null;
            for (String provider : locationManager.getProviders(true)) {
                Location l = locationManager.getLastKnownLocation(provider);
                // Keeps the newest cached fix among enabled providers by elapsed realtime, while
                // the real client returns the fused provider's last fix; it yields null if no
                // provider has one.
                if (l != null && (best == null || l.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos())) {
                    best = l;
                }
            }
            return Tasks.forResult(best);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        if (looper == null) looper = Looper.myLooper();
        if (looper == null) throw new IllegalStateException("looper is null and the calling thread has no looper");
        removeLocationUpdates(callback);
        LocationListener listener = location -> {
            List<Location> fixes = new ArrayList<>();
            fixes.add(location);
            callback.onLocationResult(LocationResult.create(fixes));
        };
        LISTENERS.put(callback, listener);
        // The smaller of interval and fastest interval becomes LocationManager's minimum time, so
        // an interval of 10000 with a fastest of 5000 asks for 5000 ms.
        long minTime = Math.max(0, Math.min(request.getInterval(), request.getFastestInterval()));
        for (String provider : providersFor(request)) {
            locationManager.requestLocationUpdates(provider, minTime, 0f, listener, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = LISTENERS.remove(callback);
        if (listener != null) locationManager.removeUpdates(listener);
        return Tasks.forResult(null);
    }

    private List<String> providersFor(LocationRequest request) {
        List<String> providers = new ArrayList<>();
        List<String> all = locationManager.getAllProviders();
        if (all.contains(LocationManager.GPS_PROVIDER)) providers.add(LocationManager.GPS_PROVIDER);
        if (request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY || providers.isEmpty()) {
            if (all.contains(LocationManager.NETWORK_PROVIDER)) providers.add(LocationManager.NETWORK_PROVIDER);
        }
        return providers;
    }
}
