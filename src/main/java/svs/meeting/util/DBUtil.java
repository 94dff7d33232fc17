package svs.meeting.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import svs.meeting.app.MyApplication;
import svs.meeting.db.DBHelper;

/**
 * Settings kept in the local database as (group, key) -> value; e.g. group "local" holds the
 * MQTT broker settings LocalService connects with (server, port, user, password, mobile).
 */
public class DBUtil {

    public static void putConfigVariable(String group, String key, String value) {
        ContentValues values = new ContentValues();
        values.put("grp", group);
        values.put("name", key);
        values.put("value", value);
        DBHelper.getInstance(MyApplication.getInstance()).getWritableDatabase()
                .insertWithOnConflict(DBHelper.TABLE_CONFIG, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored value, or null when none was stored. */
    public static String getConfigVariable(String group, String key) {
        Cursor c = DBHelper.getInstance(MyApplication.getInstance()).getReadableDatabase()
                .query(DBHelper.TABLE_CONFIG, new String[]{"value"}, "grp=? AND name=?",
                        new String[]{group, key}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
