package data;

import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.ArrayList;

/**
 * The tracking state the screens share: active alarm ids, the user's location, the formatted
 * distance to the nearest alarm and the distance to each alarm. MainActivity's receiver owns the
 * values and hands its LiveData over with setSources; a later call (a recreated activity) moves
 * every observer to the new sources.
 */
public class AlarmStatusRepository {
    private static AlarmStatusRepository instance;

    private final MediatorLiveData<ArrayList<Integer>> alarmIds = new MediatorLiveData<>();
    private final MediatorLiveData<Location> location = new MediatorLiveData<>();
    private final MediatorLiveData<String> formattedDistance = new MediatorLiveData<>();
    private final MediatorLiveData<ArrayList> distances = new MediatorLiveData<>();

    private LiveData<ArrayList<Integer>> alarmIdsSource;
    private LiveData<Location> locationSource;
    private LiveData<String> formattedDistanceSource;
    private LiveData<ArrayList> distancesSource;

    public static synchronized AlarmStatusRepository getInstance() {
        if (instance == null) {
            instance = new AlarmStatusRepository();
        }
        return instance;
    }

    public void setSources(LiveData<ArrayList<Integer>> alarmIds, LiveData<Location> location,
                           LiveData<String> formattedDistance, LiveData<ArrayList> distances) {
        alarmIdsSource = swap(this.alarmIds, alarmIdsSource, alarmIds);
        locationSource = swap(this.location, locationSource, location);
        formattedDistanceSource = swap(this.formattedDistance, formattedDistanceSource, formattedDistance);
        distancesSource = swap(this.distances, distancesSource, distances);
    }

    private static <T> LiveData<T> swap(MediatorLiveData<T> target, LiveData<T> oldSource, LiveData<T> newSource) {
        if (oldSource != null) {
            target.removeSource(oldSource);
        }
        target.addSource(newSource, target::setValue);
        return newSource;
    }

    public LiveData<ArrayList<Integer>> getAlarmIds() {
        return alarmIds;
    }

    public LiveData<Location> getLocation() {
        return location;
    }

    public LiveData<String> getFormattedDistance() {
        return formattedDistance;
    }

    public LiveData<ArrayList> getDistances() {
        return distances;
    }
}
