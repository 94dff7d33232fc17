/*
 * Creates the app's SQLite file at version 1 with both tables and hands out a shared helper bound
 * to the application context.
 */
package svs.meeting.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: chat and service messages (msg_info) and the settings kept through
 * DBUtil (config_variable). One helper per process.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "svs_meeting.db";
    /**
     * onUpgrade is empty, so raising this number runs no schema change on an existing database.
     */
    private static final int DB_VERSION = 1;

    public static final String TABLE_MSG = "msg_info";
    public static final String TABLE_CONFIG = "config_variable";

    private static DBHelper instance;

    private final Context context;

    public static synchronized DBHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        // A new helper is built only on the first call or when the application context differs.
        // The method is synchronized so that concurrent first calls create one helper.
        if (instance == null || instance.context != app) {
            instance = new DBHelper(app);
        }
        return instance;
    }

    private DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow and are never reused, which DBDaoImpl uses for ordering.
        // is_read holds the text '0' or '1'.
        db.execSQL("CREATE TABLE " + TABLE_MSG + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "pid TEXT, msg_time TEXT, msg_type TEXT, msg TEXT, topic TEXT, "
                + "from_name TEXT, from_seat TEXT, meeting_id TEXT, sid TEXT, oid TEXT, "
                + "is_read TEXT, type INTEGER)");
        // The composite key allows one value per (grp, name) pair.
        db.execSQL("CREATE TABLE " + TABLE_CONFIG + " ("
                + "grp TEXT NOT NULL, name TEXT NOT NULL, value TEXT, "
                + "PRIMARY KEY (grp, name))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
