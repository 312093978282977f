/*
 * Supplies Room with the schema and DAOs behind AlarmRoomDatabase. createOpenHelper creates the
 * three tables and room_master_table on a new file. On every open it stores the connection, turns
 * on foreign keys and starts the invalidation tracker, which watches all three tables so that
 * observed queries re-run after writes. alarmDao and routineDao each build their implementation
 * once per database instance and cache it. clearAllTables empties the tables in one transaction,
 * then checkpoints the log and vacuums.
 */
package yash.naplarmuno.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomMasterTable;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import alarm.db.AlarmDao;
import alarm.db.AlarmDaoImpl;
import alarm.db.RoutineDao;
import alarm.db.RoutineDaoImpl;

/**
 * The implementation Room.databaseBuilder looks up for AlarmRoomDatabase. A link in alarm_routine
 * goes away with its alarm or its routine (ON DELETE CASCADE), so replacing a routine row drops
 * its links until they are added again.
 */
public final class AlarmRoomDatabase_Impl extends AlarmRoomDatabase {
   /**
    * Volatile so that a thread which sees a non-null DAO also sees a fully built object under the
    * double-checked locks below.
    */
   private volatile AlarmDao _alarmDao;
   private volatile RoutineDao _routineDao;

   @Override
   protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
      final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
         @Override
         public void createAllTables(SupportSQLiteDatabase db) {
            // latitude, longitude, radius, favorite and type are NOT NULL, so every alarm row
            // carries them, while name and description may be NULL.
            db.execSQL("CREATE TABLE IF NOT EXISTS `naplarms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` REAL NOT NULL, `description` TEXT, `favorite` INTEGER NOT NULL, `type` INTEGER NOT NULL)");
            db.execSQL("CREATE TABLE IF NOT EXISTS `routines` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT, `time` INTEGER NOT NULL, `days` TEXT, `enabled` INTEGER NOT NULL)");
            // The composite primary key stores each alarm–routine pair only once, so inserting a
            // duplicate pair conflicts with that key.
            db.execSQL("CREATE TABLE IF NOT EXISTS `alarm_routine` (`alarm_id` INTEGER NOT NULL, `routine_id` INTEGER NOT NULL, PRIMARY KEY(`alarm_id`, `routine_id`), FOREIGN KEY(`alarm_id`) REFERENCES `naplarms`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE , FOREIGN KEY(`routine_id`) REFERENCES `routines`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
            // The primary key begins with alarm_id, so finding links by routine_id alone needs
            // this separate index.
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_alarm_routine_routine_id` ON `alarm_routine` (`routine_id`)");
            // On open, Room compares the identity hash stored here with the one passed to
            // RoomOpenHelper, to detect a schema that doesn't match.
            db.execSQL(RoomMasterTable.CREATE_QUERY);
            db.execSQL(RoomMasterTable.createInsertQuery("5d1c6a0e3b2f4c8e9a7b1d2e3f405162"));
         }

         @Override
         public void dropAllTables(SupportSQLiteDatabase db) {
            // Used on a destructive migration: the tables are dropped first, then each registered
            // callback is told.
            db.execSQL("DROP TABLE IF EXISTS `naplarms`");
            db.execSQL("DROP TABLE IF EXISTS `routines`");
            db.execSQL("DROP TABLE IF EXISTS `alarm_routine`");
            if (mCallbacks != null) {
               for (Callback _callback : mCallbacks) {
                  _callback.onDestructiveMigration(db);
               }
            }
         }

         @Override
         public void onCreate(SupportSQLiteDatabase db) {
            if (mCallbacks != null) {
               for (Callback _callback : mCallbacks) {
                  _callback.onCreate(db);
               }
            }
         }

         @Override
         public void onOpen(SupportSQLiteDatabase db) {
            mDatabase = db;
            // Turns on the cascades of alarm_routine for this connection.
            db.execSQL("PRAGMA foreign_keys = ON");
            internalInitInvalidationTracker(db);
            if (mCallbacks != null) {
               for (Callback _callback : mCallbacks) {
                  _callback.onOpen(db);
               }
            }
         }

         @Override
         public void onPreMigrate(SupportSQLiteDatabase db) {
            // Removes any full-text-search sync triggers before a migration; this schema declares
            // no FTS tables, as the empty shadow-table map shows.
            DBUtil.dropFtsSyncTriggers(db);
         }

         @Override
         public void onPostMigrate(SupportSQLiteDatabase db) {
         }
      }, "5d1c6a0e3b2f4c8e9a7b1d2e3f405162", "0f4e2b7c9d1a3e5f6b8c0d2e4f6a8b0c");
      final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
      return config.sqliteOpenHelperFactory.create(_sqliteConfig);
   }

   @Override
   protected InvalidationTracker createInvalidationTracker() {
      final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
      final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
      // All three tables are listed, so a write to any of them invalidates the observed queries
      // that read it, links included.
      return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "naplarms", "routines", "alarm_routine");
   }

   @Override
   public void clearAllTables() {
      // This throws on the main thread, even though the builder allows main-thread queries.
      super.assertNotMainThread();
      final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
      try {
         super.beginTransaction();
         // Foreign keys are checked only at commit, so the deletes can't fail part-way on a key;
         // the links are still removed first.
         _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
         _db.execSQL("DELETE FROM `alarm_routine`");
         _db.execSQL("DELETE FROM `naplarms`");
         _db.execSQL("DELETE FROM `routines`");
         super.setTransactionSuccessful();
      } finally {
         super.endTransaction();
         // The WAL checkpoint runs after the transaction ends, and VACUUM runs only when no
         // transaction is open, since SQLite refuses VACUUM inside one.
         _db.query("PRAGMA wal_checkpoint(FULL)").close();
         if (!_db.inTransaction()) {
            _db.execSQL("VACUUM");
         }
      }
   }

   @Override
   protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
      final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
      _typeConvertersMap.put(AlarmDao.class, Collections.<Class<?>>emptyList());
      _typeConvertersMap.put(RoutineDao.class, Collections.<Class<?>>emptyList());
      return _typeConvertersMap;
   }

   @Override
   public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
      return new HashSet<Class<? extends AutoMigrationSpec>>();
   }

   @Override
   public List<Migration> getAutoMigrations(final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
      return new ArrayList<Migration>();
   }

   @Override
   public AlarmDao alarmDao() {
      // Fast path without locking. The synchronized block checks again, so two threads can't each
      // build an AlarmDaoImpl.
      if (_alarmDao != null) {
         return _alarmDao;
      } else {
         synchronized (this) {
            if (_alarmDao == null) {
               _alarmDao = new AlarmDaoImpl(this);
            }
            return _alarmDao;
         }
      }
   }

   @Override
   public RoutineDao routineDao() {
      // Same double-checked pattern as alarmDao, guarding RoutineDaoImpl with the same monitor.
      if (_routineDao != null) {
         return _routineDao;
      } else {
         synchronized (this) {
            if (_routineDao == null) {
               _routineDao = new RoutineDaoImpl(this);
            }
            return _routineDao;
         }
      }
   }
}
