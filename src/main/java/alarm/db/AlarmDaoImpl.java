/*
 * Implements AlarmDao on a Room database, reading and writing the `naplarms` table and counting
 * rows in `alarm_routine`. The constructor builds three statement adapters once, for insert,
 * delete and update, and each binds an Alarm's fields to positional parameters. Insert runs them
 * in a blocking transaction, while update and delete run inside CoroutinesRoom.execute. Blocking
 * reads acquire a pooled RoomSQLiteQuery, map cursor rows into Alarm objects, then close the
 * cursor and release the statement in finally. LiveData reads register with the invalidation
 * tracker on `naplarms`, so their query reruns when that table changes, and their statement is
 * released only when the callable is finalized.
 */
package alarm.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class AlarmDaoImpl implements AlarmDao {
   /**
    * Database that every adapter and query in this class runs against.
    */
   private final RoomDatabase __db;
   /**
    * Holds the INSERT OR REPLACE statement that insert uses.
    */
   private final EntityInsertionAdapter __insertionAdapterOfAlarm;
   /**
    * Holds the DELETE-by-id statement that delete uses.
    */
   private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAlarm;
   /**
    * Holds the UPDATE OR ABORT statement that update uses.
    */
   private final EntityDeletionOrUpdateAdapter __updateAdapterOfAlarm;

   public AlarmDaoImpl(RoomDatabase __db) {
      super();
      this.__db = __db;
      this.__insertionAdapterOfAlarm = new EntityInsertionAdapter<Alarm>(__db) {
         @Override
         public String createQuery() {
            // nullif(?, 0) sends an id of 0 as NULL, so a new Alarm with the default id is written
            // without a fixed id. Any other id that clashes with an existing row makes OR REPLACE
            // drop the old row and write this one instead of failing.
            return "INSERT OR REPLACE INTO `naplarms` (`id`,`name`,`latitude`,`longitude`,`radius`,`description`,`favorite`,`type`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Alarm value) {
            // Parameter indexes are 1-based and follow the column order in createQuery, so
            // reordering either side without the other puts values in the wrong columns.
            statement.bindLong(1, (long)value.getId());
            // Name and description are the only nullable fields, so they are bound as NULL
            // explicitly rather than passed to bindString.
            if (value.getName() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, value.getName());
            }

            statement.bindDouble(3, value.getLatitude());
            statement.bindDouble(4, value.getLongitude());
            statement.bindDouble(5, value.getRadius());
            if (value.getDescription() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, value.getDescription());
            }

            // Favorite is stored as 1 or 0, which is what the `favorite = 1` filters in
            // countFavorites and getFavoritesLiveData expect.
            int favorite = value.isFavorite() ? 1 : 0;
            statement.bindLong(7, (long)favorite);
            statement.bindLong(8, (long)value.getType());
         }
      };
      this.__deletionAdapterOfAlarm = new EntityDeletionOrUpdateAdapter<Alarm>(__db) {
         @Override
         public String createQuery() {
            // Only the id is bound, so the row to delete is matched on id alone and the Alarm's
            // other fields are ignored.
            return "DELETE FROM `naplarms` WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Alarm value) {
            statement.bindLong(1, (long)value.getId());
         }
      };
      this.__updateAdapterOfAlarm = new EntityDeletionOrUpdateAdapter<Alarm>(__db) {
         @Override
         public String createQuery() {
            // Id appears twice: parameter 1 sets it and parameter 9 selects the row. OR ABORT
            // makes a constraint conflict fail the statement, so the surrounding transaction in
            // update is never marked successful.
            return "UPDATE OR ABORT `naplarms` SET `id` = ?,`name` = ?,`latitude` = ?,`longitude` = ?,`radius` = ?,`description` = ?,`favorite` = ?,`type` = ? WHERE `id` = ?";
         }

         @Override
         public void bind(SupportSQLiteStatement statement, Alarm value) {
            statement.bindLong(1, (long)value.getId());
            if (value.getName() == null) {
               statement.bindNull(2);
            } else {
               statement.bindString(2, value.getName());
            }

            statement.bindDouble(3, value.getLatitude());
            statement.bindDouble(4, value.getLongitude());
            statement.bindDouble(5, value.getRadius());
            if (value.getDescription() == null) {
               statement.bindNull(6);
            } else {
               statement.bindString(6, value.getDescription());
            }

            int favorite = value.isFavorite() ? 1 : 0;
            statement.bindLong(7, (long)favorite);
            statement.bindLong(8, (long)value.getType());
            // Parameter 9 feeds the WHERE clause. If no row has this id, the statement changes
            // nothing and raises no error.
            statement.bindLong(9, (long)value.getId());
         }
      };
   }

   @Override
   public long insert(Alarm alarm) {
      // Refuses to make this blocking call while a suspending transaction is open on the current
      // thread.
      this.__db.assertNotSuspendingTransaction();
      this.__db.beginTransaction();

      long id;
      try {
         // The row is written and its rowid returned inside the transaction.
         // setTransactionSuccessful runs only if this line does not throw, so a failure rolls back
         // when endTransaction runs in finally.
         id = this.__insertionAdapterOfAlarm.insertAndReturnId(alarm);
         this.__db.setTransactionSuccessful();
      } finally {
         this.__db.endTransaction();
      }

      return id;
   }

   @Override
   public Object delete(final Alarm alarm, Continuation $completion) {
      // With inTransaction set to true, the callable runs inside a database transaction off the
      // caller's thread, and the result goes to $completion. The returned Object is either Unit or
      // the coroutine suspension marker.
      return CoroutinesRoom.execute(this.__db, true, new Callable() {
         public Unit call() {
            AlarmDaoImpl.this.__db.beginTransaction();

            Unit result;
            try {
               // handle runs the bound DELETE for this alarm. The affected-row count it returns is
               // discarded, so deleting a missing alarm still completes with Unit.
               AlarmDaoImpl.this.__deletionAdapterOfAlarm.handle(alarm);
               AlarmDaoImpl.this.__db.setTransactionSuccessful();
               result = Unit.INSTANCE;
            } finally {
               AlarmDaoImpl.this.__db.endTransaction();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object update(final Alarm alarm, Continuation $completion) {
      return CoroutinesRoom.execute(this.__db, true, new Callable() {
         public Unit call() {
            AlarmDaoImpl.this.__db.beginTransaction();

            Unit result;
            try {
               // Runs the bound UPDATE. The row count is discarded, so updating an id that no
               // longer exists completes normally.
               AlarmDaoImpl.this.__updateAdapterOfAlarm.handle(alarm);
               AlarmDaoImpl.this.__db.setTransactionSuccessful();
               result = Unit.INSTANCE;
            } finally {
               AlarmDaoImpl.this.__db.endTransaction();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public List findByName(String search) {
      // The search term is wrapped in % on both sides, so "park" becomes '%park%' and matches
      // anywhere in the name. LIMIT 5 caps the result. A null search makes the pattern NULL, which
      // matches no row, so an empty list comes back.
      String _sql = "SELECT * FROM naplarms WHERE name like '%' || ? || '%' limit 5";
      // Takes a pooled statement sized for one argument. It must be released, which happens in the
      // finally block.
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      if (search == null) {
         _statement.bindNull(_argIndex);
      } else {
         _statement.bindString(_argIndex, search);
      }

      this.__db.assertNotSuspendingTransaction();
      // Runs the query directly on the database, without copying the cursor and without a
      // cancellation signal.
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      try {
         // Column positions are looked up by name once, before the row loop. A missing column
         // throws instead of reading the wrong data.
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
         int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
         int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
         int radiusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
         int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
         int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "favorite");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         // The row count is only a capacity hint; the list grows with the rows actually read.
         List list = new ArrayList(cursor.getCount());
         List _result = list;

         while(cursor.moveToNext()) {
            Alarm alarm = new Alarm();
            alarm.setId(cursor.getInt(idIndex));
            // Only name and description are null-checked. The numeric columns are read straight
            // into their setters.
            alarm.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
            alarm.setLatitude(cursor.getDouble(latitudeIndex));
            alarm.setLongitude(cursor.getDouble(longitudeIndex));
            alarm.setRadius(cursor.getDouble(radiusIndex));
            alarm.setDescription(cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex));
            // Any non-zero stored value reads as a favorite.
            alarm.setFavorite(cursor.getInt(favoriteIndex) != 0);
            alarm.setType(cursor.getInt(typeIndex));
            Alarm _item = alarm;
            _result.add(_item);
         }

         return _result;
      } finally {
         // The cursor is closed and the statement released even when mapping a row throws.
         cursor.close();
         _statement.release();
      }
   }

   @Override
   public LiveData getFavoritesLiveData() {
      // Matches only rows stored with exactly 1, the value that the insert and update bindings
      // write for a favorite.
      final String _sql = "SELECT * FROM naplarms WHERE favorite = 1";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // The LiveData runs the callable when it becomes active and again whenever `naplarms` is
      // invalidated by a write. Passing false means the query is not wrapped in a transaction. The
      // same statement serves every rerun, so it cannot be released after each query.
      return this.__db.getInvalidationTracker().createLiveData(new String[]{"naplarms"}, false, new Callable() {
         public List call() {
            Cursor cursor = DBUtil.query(AlarmDaoImpl.this.__db, _statement, false, null);

            List list;
            try {
               int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
               int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
               int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
               int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
               int radiusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
               int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
               int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "favorite");
               int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
               ArrayList alarms = new ArrayList(cursor.getCount());
               ArrayList _result = alarms;

               while(cursor.moveToNext()) {
                  Alarm alarm = new Alarm();
                  alarm.setId(cursor.getInt(idIndex));
                  alarm.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
                  alarm.setLatitude(cursor.getDouble(latitudeIndex));
                  alarm.setLongitude(cursor.getDouble(longitudeIndex));
                  alarm.setRadius(cursor.getDouble(radiusIndex));
                  alarm.setDescription(cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex));
                  alarm.setFavorite(cursor.getInt(favoriteIndex) != 0);
                  alarm.setType(cursor.getInt(typeIndex));
                  Alarm _item = alarm;
                  _result.add(_item);
               }

               list = _result;
            } finally {
               // Only the cursor is closed after each run, because the statement is still needed
               // for the next invalidation.
               cursor.close();
            }

            return list;
         }

         // The statement goes back to the pool only when this callable is garbage collected, since
         // the LiveData may query any number of times before then.
         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public int countAll() {
      String _sql = "SELECT COUNT(*) FROM naplarms";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      int count;
      try {
         // COUNT(*) always yields one row. The moveToFirst check still falls back to 0 if the
         // cursor is empty.
         if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
         } else {
            count = 0;
         }
      } finally {
         cursor.close();
         _statement.release();
      }

      return count;
   }

   @Override
   public int countFavorites() {
      String _sql = "SELECT COUNT(*) FROM naplarms WHERE favorite = 1";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      int count;
      try {
         if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
         } else {
            count = 0;
         }
      } finally {
         cursor.close();
         _statement.release();
      }

      return count;
   }

   @Override
   public LiveData getAllLiveData() {
      final String _sql = "SELECT * FROM naplarms";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      // Same observation pattern as getFavoritesLiveData, but with no filter, so every alarm row
      // is mapped on each table change.
      return this.__db.getInvalidationTracker().createLiveData(new String[]{"naplarms"}, false, new Callable() {
         public List call() {
            Cursor cursor = DBUtil.query(AlarmDaoImpl.this.__db, _statement, false, null);

            List list;
            try {
               int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
               int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
               int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
               int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
               int radiusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
               int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
               int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "favorite");
               int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
               ArrayList alarms = new ArrayList(cursor.getCount());
               ArrayList _result = alarms;

               while(cursor.moveToNext()) {
                  Alarm alarm = new Alarm();
                  alarm.setId(cursor.getInt(idIndex));
                  alarm.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
                  alarm.setLatitude(cursor.getDouble(latitudeIndex));
                  alarm.setLongitude(cursor.getDouble(longitudeIndex));
                  alarm.setRadius(cursor.getDouble(radiusIndex));
                  alarm.setDescription(cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex));
                  alarm.setFavorite(cursor.getInt(favoriteIndex) != 0);
                  alarm.setType(cursor.getInt(typeIndex));
                  Alarm _item = alarm;
                  _result.add(_item);
               }

               list = _result;
            } finally {
               cursor.close();
            }

            return list;
         }

         // Released on finalization for the same reason as in getFavoritesLiveData.
         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public LiveData getIdsLiveData() {
      final String _sql = "SELECT id FROM naplarms";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      return this.__db.getInvalidationTracker().createLiveData(new String[]{"naplarms"}, false, new Callable() {
         public List call() {
            Cursor cursor = DBUtil.query(AlarmDaoImpl.this.__db, _statement, false, null);

            List ids;
            try {
               ArrayList vals = new ArrayList(cursor.getCount());

               while(cursor.moveToNext()) {
                  Integer value;
                  // Each id is boxed as an Integer, and a NULL id is kept as a null element rather
                  // than skipped, so the list size always equals the row count.
                  if (cursor.isNull(0)) {
                     value = null;
                  } else {
                     value = cursor.getInt(0);
                  }

                  vals.add(value);
               }

               ids = vals;
            } finally {
               cursor.close();
            }

            return ids;
         }

         // Statement lifetime follows the callable, as in the other LiveData queries.
         protected void finalize() {
            _statement.release();
         }
      });
   }

   @Override
   public int countRoutinesForAlarm(int alarmId) {
      // Counts the link rows in `alarm_routine` that point at this alarm, giving 0 when it has
      // none.
      String _sql = "SELECT COUNT(*) FROM alarm_routine WHERE alarm_id = ?";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, (long)alarmId);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      int count;
      try {
         if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
         } else {
            count = 0;
         }
      } finally {
         cursor.close();
         _statement.release();
      }

      return count;
   }

   @Override
   public Alarm getById(int id) {
      String _sql = "SELECT * FROM naplarms WHERE id = ?";
      RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      int _argIndex = 1;
      _statement.bindLong(_argIndex, (long)id);
      this.__db.assertNotSuspendingTransaction();
      Cursor cursor = DBUtil.query(this.__db, _statement, false, null);

      try {
         int idIndex = CursorUtil.getColumnIndexOrThrow(cursor, "id");
         int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
         int latitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "latitude");
         int longitudeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "longitude");
         int radiusIndex = CursorUtil.getColumnIndexOrThrow(cursor, "radius");
         int descriptionIndex = CursorUtil.getColumnIndexOrThrow(cursor, "description");
         int favoriteIndex = CursorUtil.getColumnIndexOrThrow(cursor, "favorite");
         int typeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "type");
         Alarm result;
         // Only the first row is read. If no alarm has this id, the method returns null, so
         // callers must check for null.
         if (cursor.moveToFirst()) {
            Alarm alarm = new Alarm();
            alarm.setId(cursor.getInt(idIndex));
            alarm.setName(cursor.isNull(nameIndex) ? null : cursor.getString(nameIndex));
            alarm.setLatitude(cursor.getDouble(latitudeIndex));
            alarm.setLongitude(cursor.getDouble(longitudeIndex));
            alarm.setRadius(cursor.getDouble(radiusIndex));
            alarm.setDescription(cursor.isNull(descriptionIndex) ? null : cursor.getString(descriptionIndex));
            alarm.setFavorite(cursor.getInt(favoriteIndex) != 0);
            alarm.setType(cursor.getInt(typeIndex));
            result = alarm;
         } else {
            result = null;
         }

         return result;
      } finally {
         cursor.close();
         // Released in finally, matching the other blocking reads.
         _statement.release();
      }
   }

   /**
    * Returns the shared immutable empty list, so calling add on the result throws
    * UnsupportedOperationException.
    */
   public static List emptyAlarmList() {
      return Collections.emptyList();
   }
}
