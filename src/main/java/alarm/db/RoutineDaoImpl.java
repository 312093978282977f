/*
 * Runs the SQL for the routines table and the alarm_routine link table on a Room database. The
 * constructor prepares reusable insert, upsert, update, delete and link statements once. Each
 * public method either queries on the calling thread or hands a Callable to
 * CoroutinesRoom.execute, so that suspending callers resume with the result. bindRoutine fills
 * statement slots from a Routine, and readRoutines and readAlarms turn cursor rows back into
 * objects. The column order in each SQL string must therefore match bindRoutine.
 */
package alarm.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.EntityUpsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-backed access to the routines table and to the alarm_routine links.
 */
public final class RoutineDaoImpl implements RoutineDao {
   /**
    * Every statement, transaction and invalidation tracker used below comes from this one
    * database.
    */
   private final RoomDatabase __db;
   private final EntityInsertionAdapter<Routine> __insertionAdapterOfRoutine;
   /**
    * Tries the plain INSERT first and falls back to the UPDATE half when the insert hits a key
    * conflict.
    */
   private final EntityUpsertionAdapter<Routine> __upsertionAdapterOfRoutine;
   private final EntityDeletionOrUpdateAdapter<Routine> __deletionAdapterOfRoutine;
   private final EntityDeletionOrUpdateAdapter<Routine> __updateAdapterOfRoutine;
   private final EntityInsertionAdapter<IntPair> __insertionAdapterOfLink;
   /**
    * One compiled statement shared by calls; each use must acquire it and release it afterwards.
    */
   private final SharedSQLiteStatement __preparedStmtOfDeleteByKey;

   public RoutineDaoImpl(RoomDatabase __db) {
      this.__db = __db;
      // OR REPLACE: an insert with the id of a stored routine replaces it, and the replaced row
      // takes its alarm_routine links with it.
      this.__insertionAdapterOfRoutine = new EntityInsertionAdapter<Routine>(__db) {
         @Override
         public String createQuery() {
            // nullif(?, 0) turns id 0 into NULL, so SQLite assigns a fresh row id to an unsaved
            // routine; any other id addresses that row directly.
            return "INSERT OR REPLACE INTO `routines` (`id`,`name`,`time`,`days`,`enabled`) VALUES (nullif(?, 0),?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Routine value) {
            bindRoutine(statement, value);
         }
      };
      this.__upsertionAdapterOfRoutine = new EntityUpsertionAdapter<Routine>(new EntityInsertionAdapter<Routine>(__db) {
         @Override
         public String createQuery() {
            // Without OR REPLACE this insert fails on an existing id, and that failure is what
            // lets the upsert fall back to the UPDATE below.
            return "INSERT INTO `routines` (`id`,`name`,`time`,`days`,`enabled`) VALUES (nullif(?, 0),?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Routine value) {
            bindRoutine(statement, value);
         }
      }, new EntityDeletionOrUpdateAdapter<Routine>(__db) {
         @Override
         public String createQuery() {
            return "UPDATE `routines` SET `id` = ?,`name` = ?,`time` = ?,`days` = ?,`enabled` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Routine value) {
            bindRoutine(statement, value);
            // Slots 1 to 5 come from bindRoutine, so the id is also rewritten to itself; slot 6 is
            // the WHERE id.
            statement.bindLong(6, (long)value.getId());
         }
      });
      this.__deletionAdapterOfRoutine = new EntityDeletionOrUpdateAdapter<Routine>(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM `routines` WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Routine value) {
            // Only the id is bound, so a Routine carrying just the right id is enough to delete
            // the row.
            statement.bindLong(1, (long)value.getId());
         }
      };
      this.__updateAdapterOfRoutine = new EntityDeletionOrUpdateAdapter<Routine>(__db) {
         @Override
         public String createQuery() {
            // OR ABORT: a constraint failure undoes this statement and throws. A routine whose id
            // matches no row changes nothing and raises no error.
            return "UPDATE OR ABORT `routines` SET `id` = ?,`name` = ?,`time` = ?,`days` = ?,`enabled` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Routine value) {
            bindRoutine(statement, value);
            statement.bindLong(6, (long)value.getId());
         }
      };
      this.__insertionAdapterOfLink = new EntityInsertionAdapter<IntPair>(__db) {
         @Override
         public String createQuery() {
            // OR REPLACE: a constraint conflict on this row replaces the conflicting row instead
            // of failing the insert.
            return "INSERT OR REPLACE INTO `alarm_routine` (`alarm_id`,`routine_id`) VALUES (?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, IntPair value) {
            statement.bindLong(1, (long)value.getFirst());
            statement.bindLong(2, (long)value.getSecond());
         }
      };
      this.__preparedStmtOfDeleteByKey = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            // Removes only one alarm-to-routine link; the alarm row and the routine row both stay.
            return "DELETE FROM alarm_routine WHERE alarm_id = ? AND routine_id = ?";
         }
      };
   }

   /**
    * Fills slots 1 to 5 in the column order of the insert and update statements. A null name or
    * days is bound explicitly as SQL NULL instead of going through bindString.
    */
   private static void bindRoutine(SupportSQLiteStatement statement, Routine value) {
      // An unsaved id of 0 is bound as 0 here and becomes NULL through nullif in the insert
      // statements.
      statement.bindLong(1, (long)value.getId());
      if (value.getName() == null) {
         statement.bindNull(2);
      } else {
         statement.bindString(2, value.getName());
      }

      statement.bindLong(3, value.getTime());
      if (value.getDays() == null) {
         statement.bindNull(4);
      } else {
         statement.bindString(4, value.getDays());
      }

      // Stored as 1 or 0; readRoutines maps any non-zero value back to true.
      statement.bindLong(5, value.isEnabled() ? 1L : 0L);
   }

   /**
    * Looks columns up by name, so a SELECT may list them in any order. It must include all five
    * columns, or getColumnIndexOrThrow throws. It reads from the cursor's current position to the
    * end and leaves closing to the caller.
    */
   private static List<Routine> readRoutines(Cursor cursor) {
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      int timeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "time");
      int daysIndex = CursorUtil.getColumnIndexOrThrow(cursor, "days");
      int enabledIndex = CursorUtil.getColumnIndexOrThrow(cursor, "enabled");
      List<Routine> result = new ArrayList<Routine>(cursor.getCount());

      while(cursor.moveToNext()) {
         Routine routine = new Routine();
         routine.setId(cursor.getInt(idIndex));
         // A NULL column gives null here, not Routine's default of "" or "0000000".
         routine.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
         routine.setTime(cursor.getLong(timeIndex));
         routine.setDays(cursor.isNull(daysIndex) ? null : cursor.getString(daysIndex));
         routine.setEnabled(cursor.getInt(enabledIndex) != 0);
         result.add(routine);
      }

      return result;
   }

   /**
    * Same mapping for naplarms rows. All eight columns are required, which is why the join selects
    * naplarms.* rather than a subset.
    */
   private static List<Alarm> readAlarms(Cursor cursor) {
      int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
      int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
      int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
      int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
      int radiusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
      int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
      int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "favorite");
      int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
      List<Alarm> result = new ArrayList<Alarm>(cursor.getCount());

      while(cursor.moveToNext()) {
         Alarm alarm = new Alarm();
         alarm.setId(cursor.getInt(idIndex));
         alarm.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
         alarm.setLatitude(cursor.getDouble(latitudeIndex));
         alarm.setLongitude(cursor.getDouble(longitudeIndex));
         alarm.setRadius(cursor.getDouble(radiusIndex));
         alarm.setDescription(cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex));
         alarm.setFavorite(cursor.getInt(favoriteIndex) != 0);
         // Copied as stored, with no check that it is 1 or 2.
         alarm.setType(cursor.getInt(typeIndex));
         result.add(alarm);
      }

      return result;
   }

   /**
    * Shared by the list queries that take no arguments. It acquires a pooled statement with 0 bind
    * slots and runs it on the calling thread. Cursor and statement are released even when reading
    * throws.
    */
   private List<Routine> queryRoutines(String _sql) {
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // Throws if a suspending transaction is in progress, because this query blocks the calling
      // thread.
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      try {
         return readRoutines(cursor);
      } finally {
         cursor.close();
         _statement.release();
      }
   }

   @Override
   public Routine getById(int id) {
      String _sql = "SELECT * FROM routines WHERE id = ?";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      _statement.bindLong(1, (long)id);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      try {
         // A missing id returns null.
         List<Routine> routines = readRoutines(cursor);
         return routines.isEmpty() ? null : routines.get(0);
      } finally {
         cursor.close();
         _statement.release();
      }
   }

   @Override
   public List<Routine> getAll() {
      return queryRoutines("SELECT * FROM routines");
   }

   @Override
   public List<Routine> getAllSorted() {
      // Ascending by next trigger time, earliest first; routines with equal times come back in no
      // fixed order.
      return queryRoutines("SELECT * FROM routines ORDER BY time");
   }

   @Override
   public List<Alarm> findAlarmsByRoutineId(int routineId) {
      // Empty list, not null, when no alarm is linked or the routine id does not exist.
      String _sql = "SELECT naplarms.* FROM naplarms JOIN alarm_routine ON naplarms.id = alarm_routine.alarm_id WHERE alarm_routine.routine_id = ?";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      _statement.bindLong(1, (long)routineId);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      try {
         return readAlarms(cursor);
      } finally {
         cursor.close();
         _statement.release();
      }
   }

   @Override
   public int countAll() {
      String _sql = "SELECT COUNT(*) FROM routines";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      try {
         // COUNT(*) yields exactly one row; the 0 only covers an empty cursor.
         return cursor.moveToFirst() ? cursor.getInt(0) : 0;
      } finally {
         cursor.close();
         _statement.release();
      }
   }

   @Override
   public Object insert(final Routine routine, Continuation continuation) {
      // Resumes with the row id of the inserted routine.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
         public Long call() {
            // The true passed to execute runs this in a transaction context. The
            // begin/setTransactionSuccessful/end sequence commits only when the insert returns
            // normally and rolls back when it throws.
            RoutineDaoImpl.this.__db.beginTransaction();
            try {
               // Gives the new row id for id 0 (for example 0 gives 5) or the same id for a stored
               // routine (5 gives 5 again, replacing the old row).
               long id = RoutineDaoImpl.this.__insertionAdapterOfRoutine.insertAndReturnId(routine);
               RoutineDaoImpl.this.__db.setTransactionSuccessful();
               return id;
            } finally {
               RoutineDaoImpl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object upsert(final Routine routine, Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Long>() {
         public Long call() {
            RoutineDaoImpl.this.__db.beginTransaction();
            try {
               // Updates the stored row in place when the id already exists, so unlike insert the
               // row is not replaced.
               long id = RoutineDaoImpl.this.__upsertionAdapterOfRoutine.upsertAndReturnId(routine);
               RoutineDaoImpl.this.__db.setTransactionSuccessful();
               return id;
            } finally {
               RoutineDaoImpl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object update(final Routine routine, Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         public Unit call() {
            RoutineDaoImpl.this.__db.beginTransaction();
            try {
               // The number of changed rows is ignored, so a routine with an unknown id is
               // silently not stored.
               RoutineDaoImpl.this.__updateAdapterOfRoutine.handle(routine);
               RoutineDaoImpl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               RoutineDaoImpl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   /**
    * Same update as update(), but blocking on the calling thread instead of through a coroutine.
    */
   @Override
   public void save(Routine routine) {
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();
      try {
         this.__updateAdapterOfRoutine.handle(routine);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }
   }

   @Override
   public Object deleteByKey(final IntPair key, Continuation continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         public Unit call() {
            // Binds before the transaction opens; the finally block returns the shared statement
            // so the next call can acquire it.
            SupportSQLiteStatement _stmt = RoutineDaoImpl.this.__preparedStmtOfDeleteByKey.acquire();
            _stmt.bindLong(1, (long)key.getFirst());
            _stmt.bindLong(2, (long)key.getSecond());
            RoutineDaoImpl.this.__db.beginTransaction();
            try {
               // Removing a pair that is not linked changes no row and raises no error.
               _stmt.executeUpdateDelete();
               RoutineDaoImpl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               RoutineDaoImpl.this.__db.endTransaction();
               RoutineDaoImpl.this.__preparedStmtOfDeleteByKey.release(_stmt);
            }
         }
      }, continuation);
   }

   @Override
   public LiveData<List<Routine>> getAllLiveData() {
      final String _sql = "SELECT * FROM routines";
      // Acquired once and rerun on every reload while the LiveData is observed, so it is released
      // only in finalize and not after each read.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // Only changes to the routines table trigger a reload; adding or removing alarm_routine
      // links does not. false means the reads do not open a transaction.
      return this.__db.getInvalidationTracker().createLiveData(new String[]{"routines"}, false, new Callable<List<Routine>>() {
         public List<Routine> call() {
            Cursor cursor = DBUtil.query(RoutineDaoImpl.this.__db, _statement, false, null);
            try {
               return readRoutines(cursor);
            } finally {
               cursor.close();
            }
         }

         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public Object insertLink(final IntPair key, Continuation<? super Unit> continuation) {
      // key.getFirst() is the alarm id, key.getSecond() the routine id.
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         public Unit call() {
            RoutineDaoImpl.this.__db.beginTransaction();
            try {
               // Plain insert: the link's row id is not needed.
               RoutineDaoImpl.this.__insertionAdapterOfLink.insert(key);
               RoutineDaoImpl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               RoutineDaoImpl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }

   @Override
   public Object getAlarmNames(int routineId, Continuation<? super List<String>> continuation) {
      // An alarm without a name is given as "~nid#" followed by its id.
      String _sql = "SELECT CASE WHEN name IS NULL OR name = '' THEN '~nid#' || naplarms.id ELSE name END FROM naplarms JOIN alarm_routine ON naplarms.id = alarm_routine.alarm_id WHERE alarm_routine.routine_id = ?";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      _statement.bindLong(1, (long)routineId);
      // false reads outside a transaction. The cancellation signal lets a cancelled coroutine
      // abort the query. The statement is used once and released inside the Callable.
      return CoroutinesRoom.execute(this.__db, false, DBUtil.createCancellationSignal(), new Callable<List<String>>() {
         public List<String> call() {
            Cursor cursor = DBUtil.query(RoutineDaoImpl.this.__db, _statement, false, null);
            try {
               List<String> names = new ArrayList<String>(cursor.getCount());
               while(cursor.moveToNext()) {
                  // Column 0 is the CASE result and is never NULL. For example, alarm 7 with name
                  // '' comes back as "~nid#7".
                  names.add(cursor.getString(0));
               }
               return names;
            } finally {
               cursor.close();
               _statement.release();
            }
         }
      }, continuation);
   }

   @Override
   public Object delete(final Routine routine, Continuation<? super Unit> continuation) {
      return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
         public Unit call() {
            RoutineDaoImpl.this.__db.beginTransaction();
            try {
               // Deletes by id alone; the other fields of routine are ignored.
               RoutineDaoImpl.this.__deletionAdapterOfRoutine.handle(routine);
               RoutineDaoImpl.this.__db.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               RoutineDaoImpl.this.__db.endTransaction();
            }
         }
      }, continuation);
   }
}
