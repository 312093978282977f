package yash.naplarmuno.Storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * NaplarmDbHelper extends SQLiteOpenHelper
 * to create a database class handling all
 * the SQL functions.
 */

public class NaplarmDbHelper extends SQLiteOpenHelper {

    // Update this to every DATABASE_VERSION when changing the
    // table schema.
    public static int DATABASE_VERSION = 1;
    public static String DATABASE_NAME = "naplarms.db";

    /*
    SQL query to create the table schema for the naplarms.db database.
    The database will have the following columns:
    "_id": unique id of every row; primary key; auto increment;
    "naplarm_name": String, can be null;
    "latitude": Integer, not null;
    "longitude": Integer, not null;
    "radius": Real, not null;
    "description": String, can be null.
    */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE naplarms (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "naplarm_name TEXT," +
                    "latitude INTEGER NOT NULL," +
                    "longitude INTEGER NOT NULL," +
                    "radius REAL NOT NULL," +
                    "description TEXT);";

    public NaplarmDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet, so later schema edits never reach
        // existing installs through here.
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Nothing to do on upgrade yet.
    }
}
