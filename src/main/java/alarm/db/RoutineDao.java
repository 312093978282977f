/*
 * Declares routine data access: blocking reads and counts, suspending writes that take a
 * Continuation, a blocking save, link insertion and deletion keyed by an IntPair, alarm lookups by
 * routine, and a LiveData of all routines.
 */
package alarm.db;

import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface RoutineDao {
   Routine getById(int id);

   List<Routine> getAll();

   List<Routine> getAllSorted();

   /**
    * The alarms linked to the routine with this id.
    */
   List<Alarm> findAlarmsByRoutineId(int routineId);

   int countAll();

   Object insert(Routine routine, Continuation continuation);

   Object upsert(Routine routine, Continuation continuation);

   Object update(Routine routine, Continuation continuation);

   void save(Routine routine);

   Object deleteByKey(IntPair key, Continuation continuation);

   LiveData<List<Routine>> getAllLiveData();

   Object insertLink(IntPair key, Continuation<? super Unit> continuation);

   Object getAlarmNames(int routineId, Continuation<? super List<String>> continuation);

   Object delete(Routine routine, Continuation<? super Unit> continuation);

   /**
    * Delegates to getAll, so it returns whatever an implementation's getAll returns.
    */
   default List<Routine> getAllRoutines() {
      return getAll();
   }
}
