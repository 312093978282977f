package yash.naplarmuno.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import alarm.db.AlarmDao;
import alarm.db.RoutineDao;

/**
 * The app's Room database: alarms (naplarms), routines and the alarm_routine links. Its tables
 * are set up by AlarmRoomDatabase_Impl. The file is not naplarms.db, which belongs to the older
 * NaplarmDbHelper. Screens and receivers query it on the main thread.
 */
public abstract class AlarmRoomDatabase extends RoomDatabase {
   private static volatile AlarmRoomDatabase INSTANCE;

   public abstract AlarmDao alarmDao();

   public abstract RoutineDao routineDao();

   public static AlarmRoomDatabase getInstance(Context context) {
      if (INSTANCE == null) {
         synchronized (AlarmRoomDatabase.class) {
            if (INSTANCE == null) {
               INSTANCE = Room.databaseBuilder(context.getApplicationContext(), AlarmRoomDatabase.class, "alarm_database")
                       .allowMainThreadQueries()
                       .build();
            }
         }
      }
      return INSTANCE;
   }
}
