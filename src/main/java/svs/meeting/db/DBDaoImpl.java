/*
 * Stores and reads chat and service messages in the msg_info table through the shared DBHelper.
 * Each finder hands a WHERE clause with "?" placeholders to query, which returns full rows oldest
 * first by _id. Both clearUnread methods go through update, which sets is_read to "1" on the
 * matching rows. Every argument passes through args before it is bound, so a null never reaches
 * SQLite.
 */
package svs.meeting.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import svs.meeting.data.MsgEntity;
import svs.meeting.data.MsgType;

/**
 * DBDao on the app's SQLite database (DBHelper). Values always go in as parameters.
 */
public class DBDaoImpl implements DBDao {

    /**
     * The one per-process helper from DBHelper.getInstance, so every DBDaoImpl works on the same
     * database connection.
     */
    private final DBHelper helper;

    public DBDaoImpl(Context context) {
        helper = DBHelper.getInstance(context);
    }

    @Override
    public void addMsgInfo(MsgEntity entity) {
        ContentValues values = new ContentValues();
        values.put("pid", entity.getPid());
        values.put("msg_time", entity.getMsg_time());
        values.put("msg_type", entity.getMsg_type());
        values.put("msg", entity.getMsg());
        values.put("topic", entity.getTopic());
        values.put("from_name", entity.getFrom_name());
        values.put("from_seat", entity.getFrom_seat());
        values.put("meeting_id", entity.getMeeting_id());
        values.put("sid", entity.getSid());
        values.put("oid", entity.getOid());
        values.put("is_read", entity.getIsRead());
        values.put("type", entity.getType());
        // No _id is put, so SQLite assigns the next AUTOINCREMENT value, and that value is the
        // order the finders and getLastfrom rely on.
        helper.getWritableDatabase().insert(DBHelper.TABLE_MSG, null, values);
    }

    @Override
    public List<MsgEntity> findMsgByPId(String seatNo, String topic, String msgType, String meetingId) {
        // The seat number is matched against the pid column, which holds the seat a row is filed
        // under.
        return query("pid=? AND topic=? AND msg_type=? AND meeting_id=?",
                seatNo, topic, msgType, meetingId);
    }

    @Override
    public List<MsgEntity> findMsgByDId(String seatNo, String clientIp, String fromSeat, String msgType, String meetingId) {
        // The clientIp parameter is compared with the topic column, not with any address column.
        return query("pid=? AND topic=? AND from_seat=? AND msg_type=? AND meeting_id=?",
                seatNo, clientIp, fromSeat, msgType, meetingId);
    }

    @Override
    public List<MsgEntity> findMsgById(String topic, String fromSeat, String msgType, String meetingId) {
        // One call returns both the messages on the given topic and those filed under "meeting." +
        // seat. For example, fromSeat "12" matches topic TOPIC_ALL or "meeting.12", which is where
        // MsgFragment stores its replies.
        return query("(topic=? OR topic=?) AND from_seat=? AND msg_type=? AND meeting_id=?",
                topic, "meeting." + fromSeat, fromSeat, msgType, meetingId);
    }

    @Override
    public void clearUnread(String seatNo, String topic, String meetingId, String fromSeat) {
        // Group chat ("all") ignores fromSeat and marks every group message read. Any other topic
        // marks the private messages from that one seat.
        if ("all".equals(topic)) {
            update("pid=? AND topic='all' AND msg_type=? AND meeting_id=?",
                    seatNo, MsgType.MSG_CHAT, meetingId);
        } else {
            update("pid=? AND topic<>'all' AND from_seat=? AND msg_type=? AND meeting_id=?",
                    seatNo, fromSeat, MsgType.MSG_CHAT, meetingId);
        }
    }

    @Override
    public void clearUnreadServer(String seatNo, String meetingId) {
        update("pid=? AND msg_type=? AND meeting_id=?", seatNo, MsgType.MSG_SERVICE, meetingId);
    }

    @Override
    public int getTotalUnReadCount(String seatNo, String meetingId, String msgType) {
        // is_read is text, so only rows holding exactly '0' count. Rows with NULL or '1' are left
        // out.
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + DBHelper.TABLE_MSG
                        + " WHERE pid=? AND meeting_id=? AND msg_type=? AND is_read='0'",
                args(seatNo, meetingId, msgType));
        try {
            // COUNT(*) always yields one row, so the 0 fallback only guards an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    @Override
    public String getLastfrom(String seatNo, String topic, String fromSeat, String meetingId) {
        String sql = "SELECT msg_time FROM " + DBHelper.TABLE_MSG + " WHERE pid=? AND topic=? AND meeting_id=?";
        String[] selectionArgs;
        // A null fromSeat drops the from_seat filter entirely. Passing it through args would
        // instead match only rows whose from_seat is "".
        if (fromSeat == null) {
            selectionArgs = args(seatNo, topic, meetingId);
        } else {
            sql += " AND from_seat=?";
            selectionArgs = args(seatNo, topic, meetingId, fromSeat);
        }
        // "Last" means the highest _id, the most recently inserted row, not the greatest msg_time
        // string. The result is null when no row matches.
        Cursor c = helper.getReadableDatabase().rawQuery(sql + " ORDER BY _id DESC LIMIT 1", selectionArgs);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Override
    public void deleteOtherMeetings(String meetingId) {
        // "<>" against a NULL meeting_id is never true, so IS NULL is needed to delete those rows
        // too. A null meetingId becomes "", which deletes every row with a non-empty meeting_id.
        helper.getWritableDatabase().delete(DBHelper.TABLE_MSG, "meeting_id IS NULL OR meeting_id<>?",
                args(meetingId));
    }

    private List<MsgEntity> query(String selection, String... selectionArgs) {
        List<MsgEntity> list = new ArrayList<>();
        // A null column list selects all columns. Ordering by _id ASC returns rows in insertion
        // order.
        Cursor c = helper.getReadableDatabase().query(DBHelper.TABLE_MSG, null, selection,
                args(selectionArgs), null, null, "_id ASC");
        try {
            while (c.moveToNext()) {
                MsgEntity entity = new MsgEntity();
                // getColumnIndexOrThrow throws IllegalArgumentException if the table lacks a
                // column, so the column names here must match DBHelper.onCreate.
                entity.setPid(c.getString(c.getColumnIndexOrThrow("pid")));
                entity.setMsg_time(c.getString(c.getColumnIndexOrThrow("msg_time")));
                entity.setMsg_type(c.getString(c.getColumnIndexOrThrow("msg_type")));
                entity.setMsg(c.getString(c.getColumnIndexOrThrow("msg")));
                entity.setTopic(c.getString(c.getColumnIndexOrThrow("topic")));
                entity.setFrom_name(c.getString(c.getColumnIndexOrThrow("from_name")));
                entity.setFrom_seat(c.getString(c.getColumnIndexOrThrow("from_seat")));
                entity.setMeeting_id(c.getString(c.getColumnIndexOrThrow("meeting_id")));
                entity.setSid(c.getString(c.getColumnIndexOrThrow("sid")));
                entity.setOid(c.getString(c.getColumnIndexOrThrow("oid")));
                entity.setIsRead(c.getString(c.getColumnIndexOrThrow("is_read")));
                entity.setType(c.getInt(c.getColumnIndexOrThrow("type")));
                list.add(entity);
            }
        } finally {
            c.close();
        }
        return list;
    }

    private void update(String where, String... whereArgs) {
        ContentValues values = new ContentValues();
        // Only is_read is changed. Rows that are already read are rewritten with the same value.
        values.put("is_read", "1");
        helper.getWritableDatabase().update(DBHelper.TABLE_MSG, values, where, args(whereArgs));
    }

    /** SQLite binds no null string: a missing value matches as "". */
    private static String[] args(String... values) {
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // For example, args("5", null) gives {"5", ""}. A column compared with "" matches rows
            // storing "" but never rows storing NULL.
            out[i] = values[i] == null ? "" : values[i];
        }
        return out;
    }
}
