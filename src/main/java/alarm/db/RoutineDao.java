package alarm.db;

import androidx.lifecycle.LiveData;

import java.util.List;

import kotlin.coroutines.Continuation;

public interface RoutineDao {
   Routine getById(int id);

   List getAll();

   List getAllSorted();

   List findByAlarmId(int alarmId);

   int count2();

   /**
    * Methods taking a Continuation and returning Object are suspending. getById, getAll, save and
    * the other methods block the caller.
    */
   Object insert(Routine routine, Continuation continuation);

   Object upsert(Routine routine, Continuation continuation);

   Object update(Routine routine, Continuation continuation);

   void save(Routine routine);

   Object deleteByKey(IntPair key, Continuation continuation);

   LiveData getAllLiveData();
}
