/*
 * Declares the data access contract for saved alarms: a blocking insert that returns the new row
 * id, update and delete as suspending calls that take a Continuation, LiveData lists that can be
 * observed, and blocking lookups and counts.
 */
package alarm.db;

import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Database Data Access Object
 */
public interface AlarmDao {

    public long insert(Alarm alarm);

    public Object update(Alarm alarm, Continuation<? super Unit> $completion);

    public Object delete(Alarm alarm, Continuation<? super Unit> $completion);

    public LiveData<List<Alarm>> getAllLiveData();

    public LiveData<List<Integer>> getIdsLiveData();

    public List<Alarm> findByName(String search);

    public int countAll();

    public int countFavorites();

    public LiveData<List<Alarm>> getFavoritesLiveData();

    public int countRoutinesForAlarm(int alarmId);

    public Alarm getById(int id);
}
