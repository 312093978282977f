package data;

import android.location.Location;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import java.util.ArrayList;

/**
 * The tracking state for one screen, read from AlarmStatusRepository. The missed-alarms list of
 * the main screen is the list of alarms being tracked: while it is not empty, the main screen
 * offers a way back to the track screen.
 */
public class FavoritesViewModel extends ViewModel {
    private final AlarmStatusRepository repository = AlarmStatusRepository.getInstance();

    public LiveData<ArrayList<Integer>> getActiveAlarmIds() {
        return repository.getAlarmIds();
    }

    public LiveData<ArrayList> getAlarmDistances() {
        return repository.getDistances();
    }

    public LiveData<String> getFormattedDistance() {
        return repository.getFormattedDistance();
    }

    public LiveData<Location> getCurrentLocation() {
        return repository.getLocation();
    }

    public LiveData<ArrayList<Integer>> getMissedAlarms() {
        return repository.getAlarmIds();
    }
}
